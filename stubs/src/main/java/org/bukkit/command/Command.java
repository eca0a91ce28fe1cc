// Stand-in of the server API's Command, for building and running WBSVoteRewards here: its name only.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }
}
