/*
 * Holds what a blackhole client needs: the app key, the listener and a URL built once from
 * preferences. For an app simple name of Foo, the URL is the base URL plus /blackhole/Foo_android.
 * It does no network work itself, and its public fields can be reassigned by users.
 */
package jp.co.lorrara.networkconnectivity.lib.upload;

import android.content.Context;

import jp.co.lorrara.networkconnectivity.lib.util.CommonUtils;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;

public final class BlackholeConfig {

	public Context context;
	public String appKey;
	public String blackholeUrl;
	public BlackholeListener listener;
	
	public BlackholeConfig(Context context, BlackholeListener listener) {
        this.context = context;
        
        // 設定されたAPPキーを取得
        this.appKey = PreferenceUtil.getAuthenticationKey(this.context);
        
        // 設定されたアプリ名を取得
        final String appName = CommonUtils.getAppSimpleName(context) + "_android";
        
        // 設定されたサーバーのURLベース
        this.blackholeUrl = String.format("%s%s/%s", PreferenceUtil.getServerBaseUrl(this.context), "/blackhole", appName);
        
        // リスナの設定
        this.listener = listener;
	}
	
}
