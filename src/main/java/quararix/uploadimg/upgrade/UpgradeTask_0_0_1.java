/*
 * Upgrade step that creates t_screenshot when it is missing and then moves the version to 0.0.2. A
 * table that is already there is left as it is.
 */
package quararix.uploadimg.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * Creates t_screenshot, the page screenshots that resource export writes and import reads, only
 * when it is absent.
 */
public class UpgradeTask_0_0_1 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_1.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType dbType) {
		Statement stat = null;
		try {
			// Checking first lets the step run again: a second run finds the table and returns
			// true without any SQL.
			if (!UpgradeHelper.isTableExists(conn, "t_screenshot")) {
				stat = conn.createStatement();
				// Seven columns, matched by position: c_content is a CLOB, c_autogen an integer
				// and the dates timestamps; only c_id is not null, and it is the key.
				stat.executeUpdate(UpgradeHelper.getCreateSQL(dbType, "t_screenshot",
						new String[] { "c_id", "c_name", "c_content", "c_pageid", "c_created", "c_lastmodified", "c_autogen" },
						new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING, ValueType.DATETIME, ValueType.DATETIME, ValueType.INTEGER },
						new boolean[] { false, true, true, true, true, true, true },
						new String[] { "c_id" }));
			}
		} catch (SQLException e) {
			log.error("upgrade failed", e);
			// false reports the step as not done.
			return false;
		} finally {
			// No connection is passed, so the caller's connection stays open.
			closeDBObject(null, stat);
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.2";
	}
}
