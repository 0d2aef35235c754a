package me.leo018.SyncBungeeCount.Listener;

import me.leo018.SyncBungeeCount.Main;

import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class Events implements Listener {
	/**
	 * Priority 64 runs after lower-priority listeners, so the shared count is the value the ping
	 * reports.
	 */
	@EventHandler(priority = 64)
	public void onPing(ProxyPingEvent e) { e.getResponse().getPlayers().setOnline(Main.getSQL().getOnlineCount()); }
}
