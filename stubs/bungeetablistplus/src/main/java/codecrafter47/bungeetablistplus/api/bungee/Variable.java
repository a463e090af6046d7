// Stand-in for BungeeTabListPlus's tab-list variable: a name and its text for each player.
package codecrafter47.bungeetablistplus.api.bungee;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public abstract class Variable {

    private final String name;

    public Variable(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public abstract String getReplacement(ProxiedPlayer player);
}
