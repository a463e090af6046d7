// Stand-in for the LuckPerms plug-in: it registers a LuckPermsApi that answers the members MessageKrowd calls, with
// each player's prefix and suffix read from config.yml in its data folder ("NAME: {prefix: ..., suffix: ...}").
package me.lucko.luckperms;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.UUID;

import me.lucko.luckperms.api.Contexts;
import me.lucko.luckperms.api.LuckPermsApi;
import me.lucko.luckperms.api.User;
import me.lucko.luckperms.api.caching.MetaData;
import me.lucko.luckperms.api.caching.UserData;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class LuckPermsPlugin extends Plugin {

    private Configuration config = new Configuration();

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "config.yml");
        if (file.exists()) {
            try {
                config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            } catch (IOException ex) {
                throw new RuntimeException("Unable to read config file", ex);
            }
        }
        LuckPerms.registerProvider(answering(LuckPermsApi.class, null));
    }

    /**
     * The API, a user, its cached data and its meta data, each answering for the player of that name.
     */
    private Object answer(Method method, Object[] args, String name) {
        switch (method.getName()) {
            case "getUserSafe":
                ProxiedPlayer player = args[0] instanceof UUID ? getProxy().getPlayer((UUID) args[0]) : getProxy().getPlayer((String) args[0]);
                return Optional.ofNullable(player == null ? null : answering(User.class, player.getName()));
            case "getContextForUser":
                return Optional.of(Contexts.global());
            case "getCachedData":
                return answering(UserData.class, name);
            case "getMetaData":
                return answering(MetaData.class, name);
            case "getPrefix":
                // The prefix and suffix come from config.yml, keyed by player name, or are null
                // when absent, not from LuckPerms permission data.
                return config.getString(name + ".prefix", null);
            case "getSuffix":
                return config.getString(name + ".suffix", null);
            default:
                // Any other member of the API, a user or its data throws
                // UnsupportedOperationException in this stub, unlike LuckPerms, which implements
                // them.
                throw new UnsupportedOperationException(method.getName());
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T answering(Class<T> type, String name) {
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> answer(method, args, name));
    }
}
