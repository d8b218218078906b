/*
 * Stores the galactic trade market state in a SQLite database at GalacticTrade/market-state.db
 * under the data directory from Main.get(), and reads it back as immutable snapshot records. Every
 * load or save opens its own connection, which loads the driver once, creates the folder if needed
 * and creates the four tables if they are absent. Scalar state is kept as text key/value rows in
 * market_meta, while items, their ordered price histories and the ordered active list sit in
 * tables linked by item_id. A save replaces every row in one transaction, and both entry points
 * log failures instead of throwing them.
 */
package de.minonix.orbisgalactic.trade;

import de.minonix.orbisgalactic.Main;
import de.minonix.orbisgalactic.OrbisGalacticLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class GalacticTradeStateStore {

	/**
	 * Keys of the market_meta rows; a key with no row counts as unset and loads as its caller's
	 * default.
	 */
	private static final String ACTIVE_MARKET_CYCLE_KEY = "activeMarketCycle";
	private static final String ACTIVE_MARKET_EVENT_ID_KEY = "activeMarketEventId";
	private static final String ACTIVE_MARKET_EVENT_STARTED_AT_KEY = "activeMarketEventStartedAt";
	private static final String ACTIVE_MARKET_EVENT_EXPIRES_AT_KEY = "activeMarketEventExpiresAt";
	private static final String NEXT_MARKET_EVENT_START_AT_KEY = "nextMarketEventStartAt";
	/**
	 * Read and written only inside the static synchronized ensureDriverLoaded, so the driver class
	 * is looked up at most once per class loader.
	 */
	private static boolean driverLoaded;

	/**
	 * Instance-synchronized like saveState, so a load never interleaves with a save on the same
	 * store; null means either nothing was ever saved or reading failed.
	 */
	@Nullable
	synchronized MarketStateSnapshot loadState() {
		try (Connection connection = this.openConnection()) {
			// Yields Long.MIN_VALUE when the cycle key has no row, which the empty-state check
			// below relies on.
			long activeMarketCycle = this.loadActiveMarketCycle(connection);
			String activeMarketEventId = this.loadMetaValue(connection, ACTIVE_MARKET_EVENT_ID_KEY);
			long activeMarketEventStartedAt = this.loadLongMetaValue(connection, ACTIVE_MARKET_EVENT_STARTED_AT_KEY, 0L);
			long activeMarketEventExpiresAt = this.loadLongMetaValue(connection, ACTIVE_MARKET_EVENT_EXPIRES_AT_KEY, 0L);
			long nextMarketEventStartAt = this.loadLongMetaValue(connection, NEXT_MARKET_EVENT_START_AT_KEY, 0L);
			List<String> activeItemIds = this.loadActiveItemIds(connection);
			List<StoredTradeItem> storedItems = this.loadTrackedItems(connection);

			// Returns null only when every value is still at its unset default; a stored cycle
			// alone, even 0, is enough to produce a snapshot.
			if (activeMarketCycle == Long.MIN_VALUE
					&& (activeMarketEventId == null || activeMarketEventId.isBlank())
					&& activeMarketEventStartedAt <= 0L
					&& activeMarketEventExpiresAt <= 0L
					&& nextMarketEventStartAt <= 0L
					&& activeItemIds.isEmpty()
					&& storedItems.isEmpty()) {
				return null;
			}

			return new MarketStateSnapshot(activeMarketCycle, activeMarketEventId, activeMarketEventStartedAt,
					activeMarketEventExpiresAt, nextMarketEventStartAt, activeItemIds, storedItems);
		} catch (Exception e) {
			OrbisGalacticLogger.get().error("[GalacticTrade] Failed to load market state from SQLite: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Replaces the whole stored state; every id in activeTradeItems must also be in
	 * trackedTradeItems, since active_items rows reference tracked_items.
	 */
	synchronized void saveState(long activeMarketCycle, @Nullable String activeMarketEventId, long activeMarketEventStartedAt,
			long activeMarketEventExpiresAt, long nextMarketEventStartAt, @Nonnull List<TradeItem> activeTradeItems,
			@Nonnull Collection<TradeItem> trackedTradeItems) {
		try (Connection connection = this.openConnection()) {
			// Groups the meta writes, the table wipe and the inserts into one transaction, so a
			// failed save leaves the previous state intact.
			connection.setAutoCommit(false);
			try {
				this.saveActiveMarketCycle(connection, activeMarketCycle);
				this.saveMetaValue(connection, ACTIVE_MARKET_EVENT_ID_KEY, activeMarketEventId);
				// A non-positive timestamp becomes null, which saveMetaValue turns into a row
				// delete; on load it comes back as the default 0.
				this.saveMetaValue(connection, ACTIVE_MARKET_EVENT_STARTED_AT_KEY,
						activeMarketEventStartedAt > 0L ? Long.toString(activeMarketEventStartedAt) : null);
				this.saveMetaValue(connection, ACTIVE_MARKET_EVENT_EXPIRES_AT_KEY,
						activeMarketEventExpiresAt > 0L ? Long.toString(activeMarketEventExpiresAt) : null);
				this.saveMetaValue(connection, NEXT_MARKET_EVENT_START_AT_KEY,
						nextMarketEventStartAt > 0L ? Long.toString(nextMarketEventStartAt) : null);
				// Existing rows are deleted before insertion; without this, re-inserting an
				// item_id would break the tracked_items primary key.
				this.clearStateTables(connection);
				this.saveTrackedItems(connection, trackedTradeItems);
				// Inserted after the tracked items because foreign keys are enforced; an active id
				// not in the tracked collection fails here and rolls back the whole save.
				this.saveActiveItems(connection, activeTradeItems);
				connection.commit();
			} catch (Exception e) {
				// Undoes the meta writes as well as the table changes, then rethrows so the outer
				// catch logs the error.
				connection.rollback();
				throw e;
			} finally {
				// Restores auto-commit before try-with-resources closes the connection.
				connection.setAutoCommit(true);
			}
		} catch (Exception e) {
			OrbisGalacticLogger.get().error("[GalacticTrade] Failed to save market state to SQLite: " + e.getMessage());
		}
	}

	@Nonnull
	private Path getMarketStateDbPath() {
		return Main.get().getDataDirectory()
				.resolve("GalacticTrade")
				.resolve("market-state.db");
	}

	@Nonnull
	private Connection openConnection() throws SQLException, IOException, ClassNotFoundException {
		// The driver must be registered with DriverManager before the jdbc:sqlite URL can be
		// resolved.
		ensureDriverLoaded();
		Path marketStateDbPath = this.getMarketStateDbPath();
		// SQLite creates the database file but not its missing parent folders.
		Files.createDirectories(marketStateDbPath.getParent());
		Connection connection = DriverManager.getConnection("jdbc:sqlite:" + marketStateDbPath.toAbsolutePath());
		try {
			// If schema setup fails, the new connection is closed here, because the caller's
			// try-with-resources never receives it.
			this.initializeSchema(connection);
		} catch (SQLException e) {
			connection.close();
			throw e;
		}
		return connection;
	}

	private void initializeSchema(@Nonnull Connection connection) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			// SQLite enforces foreign keys per connection and off by default, so this runs on each
			// new connection for the cascades and reference checks to apply.
			statement.execute("PRAGMA foreign_keys = ON");
			statement.execute("CREATE TABLE IF NOT EXISTS market_meta (\n"
					+ "    key TEXT PRIMARY KEY,\n"
					+ "    value TEXT NOT NULL\n"
					+ ")\n");
			statement.execute("CREATE TABLE IF NOT EXISTS tracked_items (\n"
					+ "    item_id TEXT PRIMARY KEY,\n"
					+ "    base_price REAL NOT NULL,\n"
					+ "    current_price REAL NOT NULL,\n"
					+ "    previous_price REAL NOT NULL,\n"
					+ "    price_change_rate REAL NOT NULL,\n"
					+ "    last_update_time INTEGER NOT NULL,\n"
					+ "    pending_trade_volume INTEGER NOT NULL\n"
					+ ")\n");
			// item_order keeps the active list's sequence; UNIQUE on item_id means the same item
			// cannot appear twice in that list.
			statement.execute("CREATE TABLE IF NOT EXISTS active_items (\n"
					+ "    item_order INTEGER PRIMARY KEY,\n"
					+ "    item_id TEXT NOT NULL UNIQUE,\n"
					+ "    FOREIGN KEY(item_id) REFERENCES tracked_items(item_id) ON DELETE CASCADE\n"
					+ ")\n");
			// The composite key allows one price per index per item; history_index gives the
			// position within the item's list.
			statement.execute("CREATE TABLE IF NOT EXISTS price_history (\n"
					+ "    item_id TEXT NOT NULL,\n"
					+ "    history_index INTEGER NOT NULL,\n"
					+ "    price REAL NOT NULL,\n"
					+ "    PRIMARY KEY (item_id, history_index),\n"
					+ "    FOREIGN KEY(item_id) REFERENCES tracked_items(item_id) ON DELETE CASCADE\n"
					+ ")\n");
		}
	}

	private long loadActiveMarketCycle(@Nonnull Connection connection) throws SQLException {
		return this.loadLongMetaValue(connection, ACTIVE_MARKET_CYCLE_KEY, Long.MIN_VALUE);
	}

	@Nullable
	private String loadMetaValue(@Nonnull Connection connection, @Nonnull String key) throws SQLException {
		// key is the primary key, so at most one row can match.
		try (PreparedStatement statement = connection.prepareStatement("SELECT value FROM market_meta WHERE key = ?")) {
			statement.setString(1, key);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (!resultSet.next()) {
					return null;
				}
				return resultSet.getString(1);
			}
		}
	}

	private long loadLongMetaValue(@Nonnull Connection connection, @Nonnull String key, long defaultValue) throws SQLException {
		String value = this.loadMetaValue(connection, key);
		// An absent or blank value gives the default; anything else must parse as a long or the
		// load fails.
		if (value == null || value.isBlank()) {
			return defaultValue;
		}
		return Long.parseLong(value);
	}

	@Nonnull
	private List<String> loadActiveItemIds(@Nonnull Connection connection) throws SQLException {
		List<String> activeItemIds = new ArrayList<>();
		// ORDER BY item_order restores the order saveActiveItems wrote, index 0 first.
		try (PreparedStatement statement = connection.prepareStatement("SELECT item_id FROM active_items ORDER BY item_order");
			 ResultSet resultSet = statement.executeQuery()) {
			while (resultSet.next()) {
				activeItemIds.add(resultSet.getString("item_id"));
			}
		}
		return activeItemIds;
	}

	@Nonnull
	private List<StoredTradeItem> loadTrackedItems(@Nonnull Connection connection) throws SQLException {
		// All histories are read first in one query and then matched to items by id.
		Map<String, List<Double>> historyByItemId = this.loadPriceHistory(connection);
		List<StoredTradeItem> storedItems = new ArrayList<>();
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT item_id, base_price, current_price, previous_price, price_change_rate,\n"
						+ "       last_update_time, pending_trade_volume\n"
						+ "FROM tracked_items\n"
						+ "ORDER BY item_id\n");
			 ResultSet resultSet = statement.executeQuery()) {
			while (resultSet.next()) {
				String itemId = resultSet.getString("item_id");
				storedItems.add(new StoredTradeItem(
						itemId,
						resultSet.getDouble("base_price"),
						resultSet.getDouble("current_price"),
						resultSet.getDouble("previous_price"),
						resultSet.getDouble("price_change_rate"),
						resultSet.getLong("last_update_time"),
						resultSet.getInt("pending_trade_volume"),
						historyByItemId.getOrDefault(itemId, List.of())
				));
			}
		}
		return storedItems;
	}

	@Nonnull
	private Map<String, List<Double>> loadPriceHistory(@Nonnull Connection connection) throws SQLException {
		// Ordering by item_id then history_index means each item's list fills in index order; gaps
		// in the indexes are closed up rather than kept.
		Map<String, List<Double>> historyByItemId = new LinkedHashMap<>();
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT item_id, history_index, price\n"
						+ "FROM price_history\n"
						+ "ORDER BY item_id, history_index\n");
			 ResultSet resultSet = statement.executeQuery()) {
			while (resultSet.next()) {
				historyByItemId.computeIfAbsent(resultSet.getString("item_id"), ignored -> new ArrayList<>())
						.add(resultSet.getDouble("price"));
			}
		}
		return historyByItemId;
	}

	private void saveActiveMarketCycle(@Nonnull Connection connection, long activeMarketCycle) throws SQLException {
		this.saveMetaValue(connection, ACTIVE_MARKET_CYCLE_KEY, Long.toString(activeMarketCycle));
	}

	private void saveMetaValue(@Nonnull Connection connection, @Nonnull String key, @Nullable String value) throws SQLException {
		// Null or blank values delete the row instead of storing an empty string, keeping "unset"
		// as a missing row.
		if (value == null || value.isBlank()) {
			try (PreparedStatement statement = connection.prepareStatement("DELETE FROM market_meta WHERE key = ?")) {
				statement.setString(1, key);
				statement.executeUpdate();
			}
			return;
		}

		// Upsert: inserts a new key or overwrites the value of an existing one.
		try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO market_meta(key, value)\n"
						+ "VALUES(?, ?)\n"
						+ "ON CONFLICT(key) DO UPDATE SET value = excluded.value\n")) {
			statement.setString(1, key);
			statement.setString(2, value);
			statement.executeUpdate();
		}
	}

	private void clearStateTables(@Nonnull Connection connection) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			// Child tables are emptied before tracked_items so no rows still reference the items
			// being removed.
			statement.executeUpdate("DELETE FROM active_items");
			statement.executeUpdate("DELETE FROM price_history");
			statement.executeUpdate("DELETE FROM tracked_items");
		}
	}

	private void saveTrackedItems(@Nonnull Connection connection, @Nonnull Collection<TradeItem> trackedTradeItems) throws SQLException {
		try (PreparedStatement itemStatement = connection.prepareStatement(
				"INSERT INTO tracked_items(\n"
						+ "    item_id, base_price, current_price, previous_price, price_change_rate,\n"
						+ "    last_update_time, pending_trade_volume\n"
						+ ") VALUES(?, ?, ?, ?, ?, ?, ?)\n");
			 PreparedStatement historyStatement = connection.prepareStatement(
					 "INSERT INTO price_history(item_id, history_index, price)\n"
							 + "VALUES(?, ?, ?)\n")) {
			// Every item and history row is batched first; duplicate item ids make the later batch
			// fail on the primary key, rolling back the save.
			for (TradeItem tradeItem : trackedTradeItems) {
				itemStatement.setString(1, tradeItem.getItemId());
				itemStatement.setDouble(2, tradeItem.getBasePrice());
				itemStatement.setDouble(3, tradeItem.getCurrentPrice());
				itemStatement.setDouble(4, tradeItem.getPreviousPrice());
				itemStatement.setDouble(5, tradeItem.getPriceChangeRate());
				itemStatement.setLong(6, tradeItem.getLastUpdateTime());
				itemStatement.setInt(7, tradeItem.getPendingTradeVolume());
				itemStatement.addBatch();

				List<Double> priceHistory = tradeItem.getPriceHistory();
				// The list position becomes history_index, so index 0 is the oldest price the item
				// kept.
				for (int historyIndex = 0; historyIndex < priceHistory.size(); historyIndex++) {
					historyStatement.setString(1, tradeItem.getItemId());
					historyStatement.setInt(2, historyIndex);
					historyStatement.setDouble(3, priceHistory.get(historyIndex));
					historyStatement.addBatch();
				}
			}
			// Items are written before histories because each history row must reference an
			// existing tracked item.
			itemStatement.executeBatch();
			historyStatement.executeBatch();
		}
	}

	private void saveActiveItems(@Nonnull Connection connection, @Nonnull List<TradeItem> activeTradeItems) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO active_items(item_order, item_id)\n"
						+ "VALUES(?, ?)\n")) {
			// The list index becomes item_order; for example three items are stored as orders 0, 1
			// and 2.
			for (int itemOrder = 0; itemOrder < activeTradeItems.size(); itemOrder++) {
				statement.setInt(1, itemOrder);
				statement.setString(2, activeTradeItems.get(itemOrder).getItemId());
				statement.addBatch();
			}
			statement.executeBatch();
		}
	}

	private static synchronized void ensureDriverLoaded() throws ClassNotFoundException {
		if (driverLoaded) {
			return;
		}
		// Loading the class lets its static initializer register the driver with DriverManager.
		Class.forName("org.sqlite.JDBC");
		driverLoaded = true;
	}

	record MarketStateSnapshot(long activeMarketCycle, @Nullable String activeMarketEventId,
							   long activeMarketEventStartedAt, long activeMarketEventExpiresAt,
							   long nextMarketEventStartAt, @Nonnull List<String> activeItemIds,
							   @Nonnull List<StoredTradeItem> trackedItems) {
		MarketStateSnapshot {
			// List.copyOf makes the snapshot's lists immutable and rejects null elements with a
			// NullPointerException.
			activeItemIds = List.copyOf(activeItemIds);
			trackedItems = List.copyOf(trackedItems);
		}
	}

	record StoredTradeItem(@Nonnull String itemId, double basePrice, double currentPrice, double previousPrice,
						   double priceChangeRate, long lastUpdateTime, int pendingTradeVolume,
						   @Nonnull List<Double> priceHistory) {
		/**
		 * The history is copied into an immutable list so the record cannot be changed through the
		 * caller's list.
		 */
		StoredTradeItem {
			priceHistory = List.copyOf(priceHistory);
		}
	}
}
