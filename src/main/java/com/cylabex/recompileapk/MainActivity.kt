/*
 * Shows the installed packages, narrows them with a radio group and a label search, and runs `cmd
 * package compile` commands through ShellUtils. apps holds the full list, filteredApps holds the
 * radio filter's result, and searchApp holds the search hits. appAdapter.apps is pointed at
 * whichever of these is current, then the adapter is notified. Tapping an item, the batch menu
 * action or the reset action opens a confirm dialog whose positive button starts CompileTask.
 * CompileTask shows the progress bar, runs the work off the main thread, updates the bar and ends
 * with a toast. onCreate must fill filteredApps and build the adapter before the radio listener
 * can fire.
 */
package com.cylabex.recompileapk

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.SearchView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference
import java.util.Locale

import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {
    /**
     * Full package list, set once in onCreate. Each radio change rebuilds filteredApps from it.
     */
    internal lateinit var apps: List<PackageInfo>
    /**
     * After a radio change or an empty query, appAdapter.apps is this same list object, so
     * in-place edits here show up on the next notify.
     */
    internal var filteredApps: MutableList<PackageInfo> = ArrayList()
    internal lateinit var appAdapter: AppAdapter
    /**
     * Reused buffer that is cleared on each non-empty query. The adapter shows it while a query is
     * active.
     */
    private val searchApp: MutableList<PackageInfo> = ArrayList()

    private lateinit var progressBar: ProgressBar

    @SuppressLint("StaticFieldLeak")
    companion object {
        @SuppressLint("StaticFieldLeak")
         class CompileTask(context: MainActivity) :
            AsyncTask<String, Int, Boolean>() {
            private val activityReference: WeakReference<MainActivity> = WeakReference(context)
            /**
             * Read once when the task is built. Every callback checks it for null and isFinishing
             * before it touches views.
             */
            val activity: MainActivity? = activityReference.get()
            // Copied on the main thread, so a filter change while the task runs leaves it alone.
            private val packages: List<PackageInfo> = activity?.filteredApps?.toList() ?: emptyList()

            @SuppressLint("SetTextI18n")
            override fun onPreExecute() {
                super.onPreExecute()
                if (null != activity && !activity.isFinishing) {
                    activity.progressBar.visibility = View.VISIBLE
                    activity.progressBar.progress = 0
                }
            }

            /**
             * params[0] is either the marker "all" or a full command line. Any second argument
             * makes the second execCommand argument true, and only the reset action passes one.
             */
            override fun doInBackground(vararg params: String): Boolean? {
                // The argument "all" is a marker, not a shell command. Each package in packages is
                // compiled in turn with the speed filter. Progress is reported per package, so
                // with 8 packages the third one publishes (3 * 100 / 8) = 37.5, rounded to 38.
                if (params[0] == "all") {
                    var count = 0
                    packages.forEach {
                        ShellUtils.execCommand(
                            "cmd package compile -m speed -f ${it.applicationInfo.packageName}",
                            false
                        )
                        count++
                        publishProgress((count * 100.0f / packages.size).roundToInt())
                    }
                    // Success only means every package in packages was visited. count goes up
                    // whatever each command returns.
                    return null != activity && count == packages.size
                }
                // A single command has no intermediate progress. A result code of 0 counts as
                // success and sets the bar to 100, and any other code sets it to 10.
                val commandResult = ShellUtils.execCommand(params[0], params.size > 1)
                return if (commandResult.result == 0) {
                    publishProgress(100)
                    true
                } else {
                    publishProgress(10)
                    false
                }
            }

            override fun onPostExecute(result: Boolean?) {
                super.onPostExecute(result)
                if (null != activity && !activity.isFinishing) {
                    activity.progressBar.visibility = View.GONE
                    // Both paths of doInBackground return a non-null Boolean, so this unwrap holds
                    // for results from this class.
                    if (result!!) {
                        Toast.makeText(activity, "编译完成", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        Toast.makeText(activity, "编译失败", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }

            override fun onProgressUpdate(vararg values: Int?) {
                super.onProgressUpdate(*values)
                if (null != activity && !activity.isFinishing) {
                    // values[0] is the rounded percentage from publishProgress, within 0..100.
                    activity.progressBar.progress = values[0]!!
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        progressBar = findViewById(R.id.pb)
        // apps keeps the full list. filteredApps is the filtered view that the radio group
        // rebuilds from it.
        apps = ApkTools.getPKList(this, 0).toMutableList()

        // The first list keeps getPKList's order. Sorting happens only when the radio selection
        // changes.
        filteredApps.addAll(apps)
        // Must come after addAll, because initRv seeds the adapter from filteredApps.
        initRv()

        val rgType = findViewById<RadioGroup>(R.id.rg_type)
        rgType.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            @SuppressLint("NotifyDataSetChanged")
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // filteredApps is cleared and refilled in place, so the search always works on the
                // current filter. A running "all" task keeps its own copy.
                filteredApps.clear()
                // A checked id outside these three leaves filteredApps empty.
                when (checkedId) {
                    R.id.cb_all -> filteredApps.addAll(apps)
                    R.id.cb_system -> {
                        apps.forEach {
                            // FLAG_UPDATED_SYSTEM_APP is checked too, so updated system apps count
                            // as system. The cb_user test is the exact negation, so the two
                            // filters split apps with no overlap.
                            val isSystemApp = it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
                            val isSystemUpdateApp = it.applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
                            if (isSystemApp || isSystemUpdateApp) {
                                filteredApps.add(it)
                            }
                        }
                    }
                    R.id.cb_user -> {
                        apps.forEach {
                            val isSystemApp = it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
                            val isSystemUpdateApp = it.applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
                            if (!isSystemApp && !isSystemUpdateApp) {
                                filteredApps.add(it)
                            }
                        }
                    }
                }
                //按应用名称排序
                if (filteredApps.size > 1) {
                    // Labels are compared as plain Strings, so the order is case-sensitive: "Zoo"
                    // sorts before "apple". sortBy is stable, so equal labels keep their order in
                    // apps.
                    filteredApps.sortBy { it.applicationInfo.loadLabel(packageManager).toString() }
                }
                // Points the adapter at filteredApps itself, replacing any search result list.
                appAdapter.apps = filteredApps
                appAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun initRv() {
        appAdapter = AppAdapter()
        // The adapter starts with the same contents as filteredApps.
        appAdapter.apps.addAll(filteredApps)
        findViewById<RecyclerView>(R.id.rv_app).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_app).adapter = appAdapter
        // `it` is the tapped PackageInfo. Confirming compiles only that package with the same
        // speed-filter command used by the batch path.
        appAdapter.setOnItemClickListener {
            AlertDialog.Builder(this)
                .setTitle("是否开始优化")
                .setPositiveButton("确定") { dialog, _ ->
                    CompileTask(this).execute("cmd package compile -m speed -f ${it.applicationInfo.packageName}")
                    dialog.dismiss()
                }
                .setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()
                }
                .create().show()
        }
    }

    @SuppressLint("ResourceAsColor")
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        val searchItem = menu?.getItem(0)
        // Needs the search view to be the action view of the menu's first item. If it is null, the
        // cast throws.
        searchView = searchItem?.actionView as SearchView
        initSearchView()
        return true
    }

    private lateinit var searchView: SearchView
    fun initSearchView() {

        // Returning true consumes the close event, so the default close handling is skipped.
        searchView.setOnCloseListener {
            true
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            @SuppressLint("NotifyDataSetChanged")
            override fun onQueryTextChange(newText: String): Boolean {
                queryText(newText)
                Log.d("initSearchView", "onQueryTextChange: $newText")
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit to default handling, since filtering has already
                // run in onQueryTextChange.
                return false
            }
        })
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun queryText(newText: String) {
        // The search only covers the current radio filter. For example, the query "Ma" is
        // lowercased to "ma" and matches both "Maps" and "gmail". An empty query shows
        // filteredApps again.
        if (TextUtils.isEmpty(newText)) {
            appAdapter.apps = filteredApps
        } else {
            searchApp.clear()
            filteredApps.forEach {
                if (it.applicationInfo.loadLabel(packageManager).toString()
                        .lowercase(Locale.getDefault()).contains(newText.lowercase(Locale.getDefault()))
                ) {
                    searchApp.add(it)
                }
            }
            appAdapter.apps = searchApp
        }
        appAdapter.notifyDataSetChanged()
    }


    @SuppressLint("NonConstantResourceId")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.btn_all -> {
                // Counts the radio-filtered list, not the search hits.
                val size = filteredApps.size
                AlertDialog.Builder(this)
                    .setTitle("是否开始优化所有应用${size} 个,这将耗费很长时间")
                    .setPositiveButton("确定") { dialog, _ ->
                        CompileTask(this).execute("all")
                        dialog.dismiss()
                    }
                    .setNegativeButton("取消") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create().show()
            }
            R.id.btn_author -> {
                val intent = Intent()
                intent.data = Uri.parse("https://author.example/profile")
                intent.action = Intent.ACTION_VIEW
                startActivity(intent)
            }
            R.id.btn_help -> {
                val intent = Intent()
                intent.data = Uri.parse("https://source.android.google.cn/devices/tech/dalvik/jit-compiler")
                intent.action = Intent.ACTION_VIEW
                startActivity(intent)
            }
            R.id.btn_reset -> {
                AlertDialog.Builder(this)
                    .setTitle("清除配置文件数据并移除经过编译的代码(需要root)")
                    .setPositiveButton("确定") { dialog, _ ->
                        CompileTask(this).execute("cmd package compile --reset -a", "root")
                        dialog.dismiss()
                    }
                    .setNegativeButton("取消") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create().show()
            }
        }
        // Every branch falls through to super, so its return value is what the framework gets even
        // for items handled here.
        return super.onOptionsItemSelected(item)
    }


}
