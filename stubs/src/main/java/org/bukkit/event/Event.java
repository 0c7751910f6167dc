// Stand-in for the server API's Event: the base of what listeners are handed.
package org.bukkit.event;

public abstract class Event {
}
