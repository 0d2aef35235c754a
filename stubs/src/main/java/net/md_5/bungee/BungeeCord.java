/*
 * Stand-in for the BungeeCord proxy, which is not served as a package. It is no proxy: it opens no
 * port and has no players. It loads the jars in ./plugins through the API's own PluginManager, runs
 * their tasks on other threads and reads its console: "players N" sets the online count, "ping"
 * fires a ProxyPingEvent and prints the players online of the answer, "end" disables the plug-ins.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {
	private final Logger logger = Logger.getLogger("BungeeCord");
	private final PluginManager pluginManager = new PluginManager(this);
	private final Scheduler scheduler = new Scheduler();
	private volatile int onlineCount = 0;

	public static BungeeCord getInstance() { return (BungeeCord) ProxyServer.getInstance(); }

	public static void main(String[] args) throws IOException {
		BungeeCord proxy = new BungeeCord();
		ProxyServer.setInstance(proxy);
		proxy.getPluginsFolder().mkdirs();
		proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while(((line = console.readLine()) != null) && !line.trim().equals("end")) {
			String[] words = line.trim().split("\\s+");
			if(words[0].equals("players")) {
				proxy.onlineCount = Integer.parseInt(words[1]);
			} else if(words[0].equals("ping")) {
				ServerPing response = new ServerPing();
				response.setPlayers(new ServerPing.Players(0, proxy.onlineCount, null));
				ProxyPingEvent event = proxy.pluginManager.callEvent(new ProxyPingEvent(null, response, (result, error) -> { }));
				System.out.println("\nPlayers online: " + event.getResponse().getPlayers().getOnline());
			}
		}
		proxy.stop();
	}

	/** Disables every plug-in, stops their tasks and exits, as the proxy does when it stops. */
	@Override
	public void stop() {
		for(Plugin plugin : pluginManager.getPlugins()) {
			try {
				plugin.onDisable();
			} catch(Throwable t) {
				logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
			}
			scheduler.cancel(plugin);
		}
		scheduler.executor.shutdownNow();
		System.exit(0);
	}

	/**
	 * The reason is ignored here; the real proxy uses it as the disconnect message for its
	 * players.
	 */
	@Override public void stop(String reason) { stop(); }
	@Override public String getName() { return "BungeeCord"; }
	@Override public String getVersion() { return "stand-in"; }
	@Override public Logger getLogger() { return logger; }
	@Override public PluginManager getPluginManager() { return pluginManager; }
	@Override public File getPluginsFolder() { return new File("plugins"); }
	@Override public TaskScheduler getScheduler() { return scheduler; }
	@Override public int getOnlineCount() { return onlineCount; }

	/**
	 * Gives back the key itself, whereas the real proxy looks it up in its message bundle and
	 * formats it with the arguments.
	 */
	@Override public String getTranslation(String name, Object... args) { return name; }
	/**
	 * This getter and the other object getters below give null, where the real proxy returns live
	 * players, servers, the console sender, its config and other objects.
	 */
	@Override public Collection<ProxiedPlayer> getPlayers() { return null; }
	@Override public ProxiedPlayer getPlayer(String name) { return null; }
	@Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
	@Override public Map<String, ServerInfo> getServers() { return null; }
	@Override public ServerInfo getServerInfo(String name) { return null; }
	@Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
	@Override public ReconnectHandler getReconnectHandler() { return null; }
	@Override public void setReconnectHandler(ReconnectHandler handler) { }
	@Override public void registerChannel(String channel) { }
	@Override public void unregisterChannel(String channel) { }
	@Override public Collection<String> getChannels() { return null; }
	@Override public String getGameVersion() { return null; }
	@Override public int getProtocolVersion() { return 0; }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
	@Override public CommandSender getConsole() { return null; }
	@Override public void broadcast(String message) { }
	@Override public void broadcast(BaseComponent... message) { }
	@Override public void broadcast(BaseComponent message) { }
	@Override public Collection<String> getDisabledCommands() { return null; }
	@Override public ProxyConfig getConfig() { return null; }
	@Override public Collection<ProxiedPlayer> matchPlayer(String name) { return null; }
	@Override public Title createTitle() { return null; }
	@Override public Unsafe unsafe() { return null; }

	/** Runs every task on a pool thread, never on the caller's; repeating tasks repeat until cancelled. */
	private class Scheduler implements TaskScheduler {
		private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
		private final AtomicInteger ids = new AtomicInteger();
		private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

		@Override public void cancel(int id) { Task task = tasks.get(id); if(task != null) { task.cancel(); } }
		@Override public void cancel(ScheduledTask task) { task.cancel(); }

		@Override
		public int cancel(Plugin plugin) {
			int count = 0;
			for(Task task : tasks.values()) {
				if(task.owner == plugin) { task.cancel(); count++; }
			}
			return count;
		}

		@Override public ScheduledTask runAsync(Plugin owner, Runnable task) { return schedule(owner, task, 0, 0, TimeUnit.MILLISECONDS); }
		@Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { return schedule(owner, task, delay, 0, unit); }

		@Override
		public ScheduledTask schedule(Plugin owner, Runnable runnable, long delay, long period, TimeUnit unit) {
			Task task = new Task(ids.incrementAndGet(), owner, runnable);
			tasks.put(task.id, task);
			Runnable run = () -> {
				try {
					runnable.run();
				} catch(Throwable t) {
					logger.log(Level.WARNING, "Task " + task.id + " of " + owner.getDescription().getName() + " failed", t);
				} finally {
					if(period <= 0) { tasks.remove(task.id); }
				}
			};
			task.future = (period > 0) ? executor.scheduleAtFixedRate(run, delay, period, unit) : executor.schedule(run, delay, unit);
			return task;
		}

		/**
		 * Gives null, whereas the real scheduler's Unsafe hands out its executor service.
		 */
		@Override public TaskScheduler.Unsafe unsafe() { return null; }

		private class Task implements ScheduledTask {
			private final int id;
			private final Plugin owner;
			private final Runnable runnable;
			private volatile Future<?> future;

			Task(int id, Plugin owner, Runnable runnable) { this.id = id; this.owner = owner; this.runnable = runnable; }

			@Override public int getId() { return id; }
			@Override public Plugin getOwner() { return owner; }
			@Override public Runnable getTask() { return runnable; }

			@Override
			public void cancel() {
				tasks.remove(id);
				if(future != null) { future.cancel(false); }
			}
		}
	}
}
