// Stand-in for the android-permissions library's DeniedPermissions (com.intentfilter, not served):
// the permissions that were not granted.
package com.intentfilter.androidpermissions.models;

import java.util.ArrayList;

public class DeniedPermissions extends ArrayList<String> {
}
