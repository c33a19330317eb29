/*
 * A static helper that returns the installed-package list from PackageManager unchanged and logs
 * how many entries it holds.
 */
package com.cylabex.recompileapk

import android.content.Context
import android.content.pm.PackageInfo
import android.util.Log

class ApkTools {

    companion object{
        private  val TAG="ApkTools"
        /**
         * flag is passed straight through as the PackageManager query flags.
         */
        fun getPKList(context: Context,flag : Int): MutableList<PackageInfo> {
            val packageInfos = context.packageManager.getInstalledPackages(flag)
            Log.d(TAG, "getPKList: ${packageInfos.size}")
            return packageInfos
        }
    }

}
