/*
 * Common mod entry point: defines the mod id that the client uses in texture ids, plus a shared
 * logger, and logs one message at startup.
 */
package com.jalsalor;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JalsaLor implements ModInitializer {
	public static final String MOD_ID = "jalsalor";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		LOGGER.info("Hello Fabric world!");
	}
}
