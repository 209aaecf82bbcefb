package com.solraria.kaas.core.repository;

import android.content.Context;

import androidx.room.Room;

import com.solraria.kaas.core.repository.cache.database.RepositoryDatabase;

/**
 * Holds the one repository database of the process. The SDK calls init with its Context before
 * anything reads the database.
 */
public enum RepositoryDatabaseInstance {
    INSTANCE;

    private static final String DATABASE_NAME = "kaas_repository.db";

    private RepositoryDatabase repositoryDatabase;

    /**
     * Opens the database of the context's application, closing the one an earlier init opened.
     */
    public synchronized void init(Context context) {
        if (repositoryDatabase != null) {
            repositoryDatabase.close();
        }
        repositoryDatabase = Room.databaseBuilder(context.getApplicationContext(), RepositoryDatabase.class, DATABASE_NAME).build();
    }

    public synchronized RepositoryDatabase getRepositoryDatabase() {
        return repositoryDatabase;
    }
}
