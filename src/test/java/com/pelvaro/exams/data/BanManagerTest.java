/*
 * Checks BanManager's two ban scopes on a file in a temp folder: one rank, or every rank when the
 * rank is null. Rank names match ignoring case. Unban lifts only the scope it names and returns
 * false when that scope holds no ban. Calling init again with the same file reloads both bans.
 */
package com.pelvaro.exams.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;

public class BanManagerTest {

    @Test
    public void aGlobalBanCoversEveryRankAndEachScopeIsLiftedOnItsOwn() throws Exception {
        File file = new File(Files.createTempDirectory("bans").toFile(), "bans.json");
        BanManager.init(file);
        UUID naruto = UUID.randomUUID();
        UUID sasuke = UUID.randomUUID();

        BanManager.ban(naruto, "Naruto", "Genin", "cheating");
        assertTrue(BanManager.isBanned(naruto, "genin"));
        assertFalse(BanManager.isBanned(naruto, "Chunin"));

        BanManager.ban(sasuke, "Sasuke", null, null);
        assertTrue(BanManager.isBanned(sasuke, "Genin"));
        assertTrue(BanManager.isBanned(sasuke, "Kage"));

        // Sasuke's ban is global, so unbanning Genin alone finds nothing to lift and returns
        // false.
        assertFalse("a rank unban leaves a global ban", BanManager.unban(sasuke, "Genin"));
        assertTrue(BanManager.isBanned(sasuke, "Genin"));
        assertFalse("a global unban leaves a rank ban", BanManager.unban(naruto, null));
        assertTrue(BanManager.isBanned(naruto, "Genin"));

        BanManager.init(file);
        // Two bans in total, one per player.
        assertEquals("the bans survive a reload from bans.json", 2, BanManager.getAllBans().size());
        assertTrue(BanManager.unban(naruto, "GENIN"));
        assertTrue(BanManager.unban(sasuke, null));
        assertFalse(BanManager.isBanned(naruto, "Genin"));
        assertFalse(BanManager.isBanned(sasuke, "Genin"));
    }
}
