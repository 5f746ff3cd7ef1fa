package org.selnorel.core.db;

import static org.junit.jupiter.api.Assertions.*;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.junit.jupiter.api.Test;
import org.selnorel.core.Artifact;
import org.selnorel.core.plugin.mongo.MongoPlugin;
import org.selnorel.example.storage.*;

class MongoDBDaoTest {

    @Test
    void mongoDao() {
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", 17301);
        Artifact.run(new StorageBootstrap(MongoPlugin::new), new String[0]);
        HeroMongoDao s = new HeroMongoDao(), a = new HeroMongoDao();
        // s writes straight to the database, while a stays asynchronous and queues its changes.
        s.sync = true;
        // The table must not exist before createTable, and must exist after it.
        assertFalse(s.existsTable());
        assertTrue(s.createTable());
        assertTrue(s.existsTable());
        MySqlDaoTest.crud(s, a);
    }
}
