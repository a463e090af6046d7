// Stand-in for the BungeeTabListPlus plug-in and its API. It keeps the registered variables; in place of a tab
// list, the console command "btlp" prints each online player's variables with their replacements.
package codecrafter47.bungeetablistplus.api.bungee;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;

public class BungeeTabListPlusAPI extends Plugin {

    private static final List<Variable> variables = new ArrayList<>();

    public static void registerVariable(Plugin plugin, Variable variable) {
        variables.add(variable);
    }

    @Override
    public void onEnable() {
        getProxy().getPluginManager().registerCommand(this, new Command("btlp") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                for (ProxiedPlayer player : getProxy().getPlayers()) {
                    for (Variable variable : variables) {
                        sender.sendMessage(player.getName() + " " + variable.getName() + "=" + variable.getReplacement(player));
                    }
                }
            }
        });
    }
}
