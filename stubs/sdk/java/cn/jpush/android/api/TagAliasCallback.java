/*
 * Stand-in for the JPush SDK's TagAliasCallback (push service, not rebuilt):
 * the answer to JPushInterface.setAlias.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	/** code 0 means the alias was bound. */
	void gotResult(int code, String alias, Set<String> tags);
}
