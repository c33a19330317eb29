/*
 * Shows installed packages in a RecyclerView, one row per PackageInfo in apps, with the app icon
 * and "label(package name)" text, and passes the tapped PackageInfo to a callback the caller sets.
 */
package com.cylabex.recompileapk

import android.content.pm.PackageInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class AppAdapter: RecyclerView.Adapter<AppAdapter.ViewHolder>() {
    /**
     * Replacing or changing this list does not refresh the view by itself, because nothing in this
     * adapter calls a notify method.
     */
    var apps = mutableListOf<PackageInfo>()
    /**
     * Null until setOnItemClickListener() is called; until then row clicks do nothing.
     */
    private var listen:((PackageInfo)->Unit)?=null
    fun setOnItemClickListener(listen:(PackageInfo)->Unit){
        this.listen=listen
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
        )
    }

    override fun getItemCount()= apps.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val info = apps[position]
        // The icon and label are loaded from the package manager on every bind rather than cached.
        holder.ivIcon.setImageDrawable(info.applicationInfo.loadIcon(holder.ivIcon.context.packageManager))
        // For example, label Camera with package com.example.cam shows as Camera(com.example.cam).
        holder.tvName.text = "${info.applicationInfo.loadLabel(holder.ivIcon.context.packageManager)}(${info.applicationInfo.packageName})"
        holder.itemView.setOnClickListener {
            // Reads listen at click time, so a handler set by a later setOnItemClickListener()
            // applies to rows already bound.
            listen?.invoke(info)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView = itemView.findViewById(R.id.tv_name)
        var ivIcon: ImageView = itemView.findViewById(R.id.icon)
    }
}
