package com.cylabex.recompileapk

import android.content.Context
import android.content.pm.PackageInfo
import android.util.Log

class ApkTools {

    companion object{
        private  val TAG="ApkTools"
        /**
         * flag goes straight to getInstalledPackages and decides which optional PackageInfo fields
         * are filled.
         */
        fun getPKList(context: Context,flag : Int): MutableList<PackageInfo> {
            val packageManager = context.packageManager
            val mPackageInfos = packageManager.getInstalledPackages(flag)
            for (packageinfo in mPackageInfos) {
            }
            Log.d(TAG, "getPKList: ${mPackageInfos.size}")
            return mPackageInfos
        }
    }

}
