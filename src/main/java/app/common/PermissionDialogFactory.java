/*
 * Builds a PermissionChecker for the given permissions and callback, setting its denied message,
 * its close and go-to-settings button texts and its permission list, then returns it for the
 * caller to use.
 */
package app.common;

import android.content.Context;

import java.util.Locale;
import java.util.Set;

import app.util.PermissionChecker;

import kr.co.solrerio.android.solrerio.R;

public abstract class PermissionDialogFactory {
	public static PermissionChecker createPermissionDialog(Context context,
	                                                       String[] permissions,
	                                                       PermissionChecker.PermissionCallback permissionCallback) {

		//퍼미션 다이얼로그에 설정할 오류 메시지 형식
		String errorMessage = context.getString(R.string.app_permission__denied_first_msg_format);

		PermissionChecker permissionDialog = new PermissionChecker(permissionCallback);
		String deniedPermissions;

		// 거부된 퍼미션 리스트를 가져와서 문자열 형태로 변환
		Set<String> deniedPermissionsCandidate = PermissionChecker.PermissionLabels
				.getPermissionLabels(context, permissions);
		StringBuilder sb = new StringBuilder();
		// Labels are joined with commas and wrapped in parentheses, e.g. {Camera, Storage} gives
		// "(Camera,Storage)"; an empty label set leaves an empty string with no parentheses.
		for(String permissionCandidate : deniedPermissionsCandidate) {
			sb.append(permissionCandidate).append(",");
		}
		if(sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
			sb.insert(0, "(");
			sb.append(")");
		}
		deniedPermissions = sb.toString();

		// 메시지 텍스트와 필요 퍼미션 스트링 배열 설정 후 리턴
		permissionDialog.setDeniedMessage(String.format(Locale.US, errorMessage, deniedPermissions))
				.setDeniedCloseButtonText(R.string.etc__close)
				.setGotoSettingButtonText(R.string.app_permission__go_settings)
				.setPermissions(permissions);

		return permissionDialog;
	}
}
