package com.gd.magic.db;

import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;

/**
 * Stand-in for the Magic framework's jdbc service: the database in use is the one of EjbService.
 */
public class JdbcService {

	public Db getCurrentDb() {
		return new Db();
	}

	public static class Db {
		public String getDialect() {
			return ((EjbService) MagicFactory.getService(EjbService.class)).getDialect();
		}
	}
}
