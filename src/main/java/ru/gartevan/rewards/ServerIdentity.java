/*
 * Decides whether the server authenticates players itself: online mode must be on and no proxy
 * forwarding found. Any reflective or runtime failure while probing makes the answer false.
 */
package ru.gartevan.rewards;

import java.lang.reflect.Method;

import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;

final class ServerIdentity {
    private ServerIdentity() {}

    static boolean isDirect(Server server) {
        if (!server.getOnlineMode()) return false;
        try {
            return !hasProxy(server);
        } catch (ReflectiveOperationException | RuntimeException error) {
            return false;
        }
    }

    // Tries the newer server config API first, then older Spigot/Paper settings; unknown non-Spigot servers count as proxied.
    private static boolean hasProxy(Server server) throws ReflectiveOperationException {
        try {
            Method getter = Server.class.getMethod("getServerConfig");
            // Called through reflection so the code also loads on servers whose API lacks this
            // method.
            return (Boolean) getter.getReturnType().getMethod("isProxyEnabled").invoke(getter.invoke(server));
        } catch (NoSuchMethodException oldPaper) {
            var spigot = server.spigot();
            // BungeeCord forwarding alone is enough to count as proxied.
            if (spigot.getConfig().getBoolean("settings.bungeecord")) return true;
            try {
                var paper = (ConfigurationSection) Server.Spigot.class.getMethod("getPaperConfig").invoke(spigot);
                // Either the older or the newer Velocity key being true counts as a proxy.
                return paper.getBoolean("settings.velocity-support.enabled") || paper.getBoolean("proxies.velocity.enabled");
            } catch (NoSuchMethodException pureSpigot) {
                // The match ignores case and allows an optional "git-" or numeric prefix and any
                // suffix after a dash, space or slash.
                return !server.getVersion().matches("(?i)(?:(?:git|[0-9]+)-)?Spigot(?:[- /].*)?");
            }
        }
    }
}
