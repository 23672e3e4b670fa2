// Stand-in for TedPermission's PermissionListener (its base library io.github.ParkSangGwon:tedpermission
// 3.4.x is not served): the result of a TedPermission check.
package com.gun0912.tedpermission

interface PermissionListener {
    fun onPermissionGranted()
    fun onPermissionDenied(deniedPermissions: List<String>)
}
