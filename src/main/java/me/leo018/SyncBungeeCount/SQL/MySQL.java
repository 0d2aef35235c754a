/*
 * MySQL keeps one JDBC connection to a shared table. In it, each proxy owns a row keyed by a
 * random id, holding its player count and last-update time in milliseconds. The constructor
 * connects, ensures the table exists and inserts this proxy's row off the main thread. After that,
 * Submit refreshes the row and updateCount sums the live rows into OnlineCount. The enabled flag
 * opens the scheduled calls once setup succeeds. validconnection gates Submit and updateCount, and
 * Submit calls reconnect while it is false.
 */
package me.leo018.SyncBungeeCount.SQL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.leo018.SyncBungeeCount.Main;

import net.md_5.bungee.BungeeCord;

public class MySQL {
	private String host = "";
	private int port = 3306;
	private String user = "";
	private String pass = "";
	private String db = "";
	private Connection connection = null;
	
	/**
	 * Written by updateCount's async task and read by the ping listener through getOnlineCount.
	 */
	private int OnlineCount = 0;
	/**
	 * A UUID is 36 characters; removing its 4 dashes leaves 32, which fits the VARCHAR(32) Server
	 * column.
	 */
	private String SV_ID = UUID.randomUUID().toString().replace("-", "");
	private boolean validconnection = false;
	private boolean enabled = false;
	
	public MySQL(String host, int port, String user, String pass, String db) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.pass = pass;
		this.db = db;
		
		// Connecting blocks, so it runs off the main thread. enabled stays false until the connect
		// and the table setup succeed; a failed attempt is made again 3 seconds later.
		BungeeCord.getInstance().getScheduler().runAsync(Main.get(), new Runnable() {
			public void run() {
				try {
					connect();
					create();
					
					enabled = true;
					validconnection = true;
				} catch (SQLException e) {
					System.out.print("[SyncBungeeCount] MySQL connection failure!");
					BungeeCord.getInstance().getScheduler().schedule(Main.get(), this, 3, TimeUnit.SECONDS);
				}
			}
		});
	}
	
	public boolean isEnabled() { return enabled; }
	
	public void connect() throws SQLException {
		// Failures loading the driver class are only printed, so connect still goes on to
		// getConnection.
		try { Class.forName("com.mysql.jdbc.Driver").newInstance();	}
		catch (ClassNotFoundException | InstantiationException| IllegalAccessException ex) { ex.printStackTrace(); }
		
		connection = DriverManager.getConnection(new StringBuilder("jdbc:mysql://").append(host).append(":").append(port).append("/").append(db).append("?autoReconnect=true").toString(), user, pass);
		
		String sql = "CREATE TABLE IF NOT EXISTS SyncBungeeCounter (`Server` VARCHAR(32), `OnlineCount` INTEGER, `LastUpdate` BIGINT, PRIMARY KEY (`Server`))";
		Statement update = connection.createStatement();
		// On failure the connection is closed before rethrowing, so the constructor's retry opens
		// a fresh one.
		try { update.execute(sql); }
		catch (SQLException e) { connection.close(); throw e; }
		finally { update.close(); }
	}
		
	/**
	 * Opens a new connection only when the current one is null or closed; otherwise
	 * validconnection keeps its value. It runs async, so Submit returns at once and the next tick
	 * sees the result.
	 */
	public void reconnect() {
		BungeeCord.getInstance().getScheduler().runAsync(Main.get(), new Runnable() {
			public void run() {
				try {
					if((connection == null) || (connection.isClosed())) {
						connection = DriverManager.getConnection(new StringBuilder("jdbc:mysql://").append(host).append(":").append(port).append("/").append(db).append("?autoReconnect=true").toString(), user, pass);
						validconnection = true;
					}
				} catch (SQLException e) {
					Main.get().getLogger().log(Level.WARNING, "MySQL connection failure!");
					validconnection = false;
				}
			}
		});
	}
	
	public void disconnect() {
		try	{
			connection.close();
			validconnection = false;
		} catch (SQLException e) { e.printStackTrace(); }
	}
	
	/**
	 * Inserts this proxy's row asynchronously. The constructor calls it once, and Submit calls it
	 * when no row matched. If the row already exists, the primary key rejects the insert and the
	 * error is only printed.
	 */
	public void create() {
		BungeeCord.getInstance().getScheduler().runAsync(Main.get(), new Runnable() {
			public void run() {
				PreparedStatement ps = null;
				try {
					StringBuilder sb = new StringBuilder();
					sb.append("INSERT INTO `SyncBungeeCounter` ");
					sb.append("(`Server`, `OnlineCount`, `LastUpdate`) ");
					sb.append("VALUES ");
					sb.append("(?, ?, ?);");
					
					ps = connection.prepareStatement(sb.toString());
					ps.setString(1, SV_ID);
					ps.setInt(2, BungeeCord.getInstance().getOnlineCount());
					ps.setLong(3, System.currentTimeMillis());
					
					ps.executeUpdate();
				} catch (SQLException ex) {
					ex.printStackTrace();
				} finally {
					if(ps != null) {
						try {
							ps.close();
						} catch (SQLException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	/**
	 * The parameter shadows the field, so this deletes the named server's row; updateCount uses it
	 * for stale rows.
	 */
	public void delete(String SV_ID) {
		BungeeCord.getInstance().getScheduler().runAsync(Main.get(), new Runnable() {
			public void run() {
				PreparedStatement ps = null;
				try {
					StringBuilder sb = new StringBuilder();
					sb.append("DELETE FROM `SyncBungeeCounter` ");
					sb.append("WHERE `Server` = ?");
					
					ps = connection.prepareStatement(sb.toString());
					ps.setString(1, SV_ID);
					
					ps.executeUpdate();
				} catch (SQLException ex) {
					ex.printStackTrace();
				} finally {
					if(ps != null) {
						try {
							ps.close();
						} catch (SQLException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Runs on the calling thread, so this proxy's row is gone before onDisable closes the connection.
	 */
	public void delete() {
		new Runnable() {
			public void run() {
				PreparedStatement ps = null;
				try {
					StringBuilder sb = new StringBuilder();
					sb.append("DELETE FROM `SyncBungeeCounter` ");
					sb.append("WHERE `Server` = ?");
					
					ps = connection.prepareStatement(sb.toString());
					ps.setString(1, SV_ID);
					
					ps.executeUpdate();
				} catch (SQLException ex) {
					ex.printStackTrace();
				} finally {
					if(ps != null) {
						try {
							ps.close();
						} catch (SQLException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}.run();
	}
		
	public void Submit() {
		// With no valid connection, this tick only schedules a reconnect and pushes nothing.
		if(!validconnection) { reconnect(); return; }
		
		BungeeCord.getInstance().getScheduler().runAsync(Main.get(), new Runnable() {
			public void run() {
				PreparedStatement ps = null;
				try	{
					StringBuilder sb = new StringBuilder();
					sb.append("UPDATE `SyncBungeeCounter` SET ");
					sb.append("`OnlineCount` = ?, `LastUpdate` = ? ");
					sb.append("WHERE `Server` = ?;");
					
					ps = connection.prepareStatement(sb.toString());
					ps.setInt(1, BungeeCord.getInstance().getOnlineCount());
					ps.setLong(2, System.currentTimeMillis());
					ps.setString(3, SV_ID);
					
					int updated = ps.executeUpdate();
					// Zero updated rows means this proxy's row is gone, for example removed as
					// stale by another proxy, so it is inserted again.
					if(updated == 0) { create(); }
				} catch (SQLException ex) {
					ex.printStackTrace();
				} finally {
					if(ps != null) {
						try	{
							ps.close();
						} catch(SQLException e) { }
					}
				}
			}
		});
	}
	
	public void updateCount() {
		// Without a valid connection, OnlineCount keeps its last value.
		if(!validconnection) { return; }
		
		BungeeCord.getInstance().getScheduler().runAsync(Main.get(), new Runnable() {
			public void run() {
				PreparedStatement ps = null;
				ResultSet rs = null;
				
				try {
					String str = "SELECT * FROM `SyncBungeeCounter`;";
					
					ps = connection.prepareStatement(str);
					rs = ps.executeQuery();

					// rows not updated within the last 10 seconds count as stale
					long aliveTime = System.currentTimeMillis() - 10000L;
					int newOnlineCount = 0;
					
					// sum the counts of live servers and remove stale rows
					if(rs != null) {
						while(rs.next()) {
							long lastupdate = rs.getLong("LastUpdate");
							// With now = 100000, aliveTime is 90000: a row stamped 95000 is
							// counted, and one stamped 85000 is deleted. Submit runs every 3
							// seconds, so a running proxy normally stays inside the window.
							if(lastupdate > aliveTime) {
								newOnlineCount += rs.getInt("OnlineCount");
							} else { delete(rs.getString("Server")); }
						}
					}
	
					OnlineCount = newOnlineCount;
				} catch (Exception ex) {
					// Any failure falls back to this proxy's own player count, so pings still
					// report a number.
					OnlineCount = BungeeCord.getInstance().getOnlineCount();
				} finally {
					if(ps != null) {
						try {
							ps.close();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					
					if(rs != null) {
						try {
							rs.close();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Returns the last computed sum, which is 0 until the first updateCount completes.
	 */
	public int getOnlineCount() { return OnlineCount; }
}
