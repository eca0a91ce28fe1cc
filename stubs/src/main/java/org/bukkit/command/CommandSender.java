// Stand-in of the server API's CommandSender, for building and running WBSVoteRewards here; as the
// console, it prints what it is sent.
package org.bukkit.command;

public class CommandSender {
    private final String name;

    public CommandSender(String name) { this.name = name; }

    public String getName() { return name; }

    public void sendMessage(String message) { System.out.println(message); }
}
