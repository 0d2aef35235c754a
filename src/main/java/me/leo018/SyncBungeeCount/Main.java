/*
 * Main is the plugin's entry point. On enable it reads config.yml, creating it with defaults if
 * needed. Only when that file already existed and loaded without an IOException does it build the
 * MySQL helper, register the ping listener and start a 3-second sync task. On disable it cancels
 * tasks and listeners, then removes this proxy's row and closes the connection. The static SQL
 * field is how the ping listener reaches the shared count, through getSQL.
 */
package me.leo018.SyncBungeeCount;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import me.leo018.SyncBungeeCount.Listener.Events;
import me.leo018.SyncBungeeCount.SQL.MySQL;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {
	/**
	 * Set at the start of onEnable, because MySQL's constructor passes Main.get() to the
	 * scheduler.
	 */
	private static Main instance = null;
	
	private ConfigurationProvider cp = ConfigurationProvider.getProvider(YamlConfiguration.class);
	private Configuration config = null;

	/**
	 * These defaults are always replaced by the values loadConfig reads from the file.
	 */
	private String host = "127.0.0.1";
	private int port = 3306;
	private String database = "SyncBungeeCount";
	private String user = "root";
	private String password = "password";
	private static MySQL SQL = null;
	
	public void onEnable() {
		instance = this;
		
		boolean enable = loadConfig();

		// When false, no listener or task is registered, so nothing calls getSQL while it is still
		// null.
		if(enable) {
			SQL = new MySQL(host, port, user, password, database);
			BungeeCord.getInstance().getPluginManager().registerListener(this, new Events());
			autoUpdate();
		} else { 
			System.out.print("[SyncBungeeCount] Check the config.yml!"); 
		}
	}
	
	/**
	 * Returns false on the first run, after writing the default keys, so the operator edits the
	 * file and restarts. It also returns false on an IOException.
	 */
	private boolean loadConfig() {
		boolean ret = true;
		File file = new File(getDataFolder(), "config.yml");
		boolean exist = file.exists();
		
		try {
			if(!exist) {
				if(!getDataFolder().exists()) { getDataFolder().mkdir(); }
				
				file.createNewFile();
			}
			
			config = cp.load(file);

			if(!exist) {
				config.set("MySQL.Host", "127.0.0.1");
				config.set("MySQL.Port", 3306);
				config.set("MySQL.Database", "SyncBungeeCount");
				config.set("MySQL.User", "root");
				config.set("MySQL.Password", "password");

				cp.save(config, file);
				
				ret = false;
			}
			
			// load our values
			host = config.getString("MySQL.Host");
			port = config.getInt("MySQL.Port");
			database = config.getString("MySQL.Database");
			user = config.getString("MySQL.User");
			password = config.getString("MySQL.Password");
		} catch (IOException ex) {
			ex.printStackTrace();
			ret = false;
		}
			
		return ret;
	}
	
	@SuppressWarnings("deprecation")
	private void autoUpdate() {
		// Runs at once and then every 3 seconds. Both calls are skipped until the constructor's
		// async setup sets enabled. Submit is called before updateCount in each tick.
		BungeeCord.getInstance().getScheduler().schedule(this, new Runnable(){
			@Override
			public void run() {
				if(SQL.isEnabled()) {
					SQL.Submit();
					SQL.updateCount();
				}
			}
		}, 0, 3, TimeUnit.SECONDS);
	}
	
	public void onDisable() {
		BungeeCord.getInstance().getScheduler().cancel(this);
		BungeeCord.getInstance().getPluginManager().unregisterListeners(this);
		
		// The null check covers the case where the config failed to load and SQL was never built.
		if((SQL != null) && (SQL.isEnabled())) { SQL.delete(); SQL.disconnect(); SQL = null; }
	}
	
	public static Main get() { return instance; }
	public static MySQL getSQL() { return SQL; }
}
