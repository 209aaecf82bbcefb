/*
 * Builds the security layer's Dagger component and keeps it in a static field. init must run
 * before getGraph, which otherwise returns null, and calling init again replaces the graph and
 * every singleton the old one held. The Bindings module supplies the context and picks the vault
 * implementation by API level. It also binds the key material, session and Desfire interfaces to
 * their concrete classes.
 */
package com.solraria.kaas.core.security.e.c;

import android.content.Context;
import android.os.Build;

import com.solraria.kaas.core.security.core.JniSecurityFacade;
import com.solraria.kaas.core.security.d.SecurityControllerImpl;
import com.solraria.kaas.core.security.d.KeyMaterialProvider;
import com.solraria.kaas.core.security.d.b.VaultKeyHandler;
import com.solraria.kaas.core.security.d.b.Vault;
import com.solraria.kaas.core.security.d.d.TlsHandshakeManager;
import com.solraria.kaas.core.security.d.e.DesfireSessionHandler;

import javax.inject.Singleton;

import dagger.Component;
import dagger.Provides;

/**
 * The security layer's object graph, made by {@link #init} when the SDK starts; the security
 * controller injects itself from it.
 */
public final class SecurityGraph {

    /**
     * Written by init and read by getGraph.
     */
    private static Graph graph;

    private SecurityGraph() {
    }

    /**
     * @param vaultKeyValiditySeconds how long the vault key that needs the user's authentication
     *                                stays usable after the phone is unlocked (API 23 and later)
     */
    public static void init(Context context, int vaultKeyValiditySeconds) {
        graph = DaggerSecurityGraph_Graph.builder()
                .bindings(new Bindings(context, vaultKeyValiditySeconds))
                .build();
    }

    public static Graph getGraph() {
        return graph;
    }

    @Singleton
    @Component(modules = Bindings.class)
    public interface Graph {
        void inject(SecurityControllerImpl controller);
    }

    @dagger.Module
    static final class Bindings {
        private final Context context;
        private final int vaultKeyValiditySeconds;

        Bindings(Context context, int vaultKeyValiditySeconds) {
            this.context = context;
            this.vaultKeyValiditySeconds = vaultKeyValiditySeconds;
        }

        @Provides
        Context context() {
            return context;
        }

        @Provides
        @Singleton
        Vault vault() {
            // KeyGenParameterSpec exists only from API 23, so older devices get the context-based
            // VaultKeyHandler; @Singleton gives one vault per graph.
            return Build.VERSION.SDK_INT >= 23
                    ? new com.solraria.kaas.core.security.d.b.VaultKeyHandlerApi23(vaultKeyValiditySeconds)
                    : new VaultKeyHandler(context);
        }

        @Provides
        @Singleton
        com.solraria.kaas.core.security.core.NativeSecurityCore core() {
            // One JniSecurityFacade per graph, shared by everything that injects
            // NativeSecurityCore.
            return new JniSecurityFacade();
        }

        /**
         * Binds the interface to the injected implementation, so asking for KeyMaterialManager
         * yields a Dagger-built KeyMaterialProvider; the next two methods bind the session and
         * Desfire interfaces the same way.
         */
        @Provides
        com.solraria.kaas.core.security.d.KeyMaterialManager keyMaterial(KeyMaterialProvider provider) {
            return provider;
        }

        @Provides
        com.solraria.kaas.core.security.d.d.TlsSession session(TlsHandshakeManager manager) {
            return manager;
        }

        @Provides
        com.solraria.kaas.core.security.d.e.DesfireAuthenticator desfire(DesfireSessionHandler handler) {
            return handler;
        }
    }
}
