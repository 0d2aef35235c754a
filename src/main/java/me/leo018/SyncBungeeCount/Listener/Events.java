package me.leo018.SyncBungeeCount.Listener;

import me.leo018.SyncBungeeCount.Main;

import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class Events implements Listener {
	/**
	 * The HIGHEST priority runs after lower ones, so the shared count is the value the ping
	 * reports.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onPing(ProxyPingEvent e) { e.getResponse().getPlayers().setOnline(Main.getSQL().getOnlineCount()); }
}
