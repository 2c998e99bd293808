/*
 * Persists the active computer address and the user's hot keys in the private "UserInfo" shared
 * preferences. Each hot key is stored under "hk_" plus its name, with the combination as the
 * value. Writes use `apply()`, so they are asynchronous, and saving a name that already exists
 * overwrites its combination.
 */
package com.rallerel.butsaty.pcremotecontrol;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class UserInfoStore {
	private SharedPreferences prefs;
	@SuppressWarnings("unused")
	private Context context;
	UserInfoStore(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
	}
	public String getActiveAddress()
	{
		// Returns an empty string when no address has been saved yet.
		return prefs.getString("ActiveAddress", "");
	}
	public void saveHotKey(HotKey hotKey)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("hk_"+hotKey.name, hotKey.keyCombination);
		editor.apply();
	}
	public void setActiveAddress(String ipAddress)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("ActiveAddress", ipAddress);
		editor.apply();
	}

	public void deleteHotKey(HotKey hotKey) {
        SharedPreferences.Editor editor = prefs.edit();
		editor.remove("hk_"+hotKey.name);
		editor.apply();
	}
	public List<HotKey> loadHotKeys() {
		Map<String, ?> allPrefs = prefs.getAll();
		List<HotKey> hotKeyList = new ArrayList<HotKey>();

        for (Entry<String, ?> hotKeyEntry : allPrefs.entrySet()) {
            // Only keys starting with the "hk_" prefix are hot keys; substring(3) strips that
            // prefix to recover the name. The list order follows the map and is not guaranteed.
            if (hotKeyEntry.getKey().startsWith("hk_"))
                hotKeyList.add(new HotKey(hotKeyEntry.getKey().substring(3), hotKeyEntry.getValue().toString()));
        }
		return hotKeyList;
	}
}
