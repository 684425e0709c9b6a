/*
 * Tracks players seen nearby, keyed by short identifier. Each sighting goes through addFriend,
 * which stores a placeholder entry and resolves it to a Player with a persistence query, then
 * fires FRIEND_FOUND and possibly a throttled remote notification. A shared Timer, started with
 * the first resolved entry and cancelled once the map is empty, runs FriendCleanupTask to evict
 * stale entries through removeFriend. Subclasses provide advertising, scanning and key lookup,
 * which the discovery, OS and ball-manager handlers switch on and off.
 */
package com.miletor.shared.modules;

import com.miletor.shared.model.Player;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public abstract class FriendModule extends EventListenerModule {
   private static String logTag = "d4";
   /**
    * Created under the module's monitor in addFriend only when null, and cancelled then nulled
    * under the same monitor in removeFriend, so at most one schedule is active.
    */
   protected Timer cleanupTimer;
   protected PersistenceService persistenceService;
   /**
    * Short identifier to FriendEntry; synchronized because the cleanup Timer thread reads and
    * removes entries too.
    */
   protected Map friends = Collections.synchronizedMap(new HashMap());
   Map pendingIds = new HashMap();
   protected String shortIdentifier = null;
   protected boolean enabled = true;
   /**
    * Milliseconds an entry counts as present: the friend lists hide older entries,
    * FriendCleanupTask evicts them, and sendRemoteNotification uses it as the minimum gap between
    * notifications.
    */
   protected int timeoutMillis = 30000;

   protected void notifyFriendFound(FriendEntry entry) {
      this.sendRemoteNotification(entry, "com.miletor.basketball.action.FRIEND_FOUND");
   }

   protected void notifyFriendLost(FriendEntry entry) {
      this.sendRemoteNotification(entry, "com.miletor.basketball.action.FRIEND_LOST");
   }

   protected void fireFriendEvent(String action, String playerId) {
      if (playerId == null) {
         return;
      }
      if (this.eventService != null) {
         Map<String, Object> extras = new HashMap<>();
         extras.put("com.miletor.basketball.extra.PLAYER_ID", playerId);
         Event event = this.eventService.createEvent("com.miletor.basketball.category.FRIEND_EVENT", action, extras);
         this.eventService.fireEvent(event);
      }

      this.setChanged();
      this.notifyObservers();
   }

   /**
    * A repeat sighting only refreshes lastSeen and may notify. A first sighting stores an entry
    * without a player before querying, so sightings that arrive during the lookup take the refresh
    * path instead of starting another query.
    */
   protected void addFriend(String shortId, boolean sendNotification) {
      if (shortId == null) {
         return;
      }
      FriendEntry existing = (FriendEntry) this.friends.get(shortId);
      if (existing != null) {
         existing.lastSeen = System.currentTimeMillis();
         if (sendNotification) {
            this.notifyFriendFound(existing);
         }
         return;
      }
      FriendEntry entry = new FriendEntry();
      this.friends.put(shortId, entry);
      // Set now because java.util.Observable only delivers notifyObservers while this flag is set;
      // the callback's first notifyObservers clears it again.
      this.setChanged();
      // Spaces in the id become underscores in the query, e.g. ab 12 is queried as ab_12.
      String queryId = shortId.replace(' ', '_');
      this.persistenceService.get(Player.class, "shortIdentifier == " + queryId, new PersistenceService.Callback() {
         @Override
         public void onCompleted(List list) {
            // A null or empty result drops the placeholder, so the next sighting of this id
            // queries again.
            if (list == null) {
               FriendModule.this.friends.remove(shortId);
               FriendModule.this.notifyObservers();
               return;
            }
            if (list.size() > 0) {
               Log.debug(FriendModule.logTag, "Friend found " + shortId);
               // When several players match, each is assigned to entry.player in turn and the last
               // one stays, with one FRIEND_FOUND event per match when an event service is set.
               for (Player player : (List<Player>) list) {
                  entry.player = player;
                  if (FriendModule.this.eventService != null) {
                     Map<String, Object> extras = new HashMap<>();
                     extras.put("com.miletor.basketball.extra.PLAYER_ID", entry.player.getIdentifier());
                     Event event = FriendModule.this.eventService.createEvent("com.miletor.basketball.category.FRIEND_EVENT", "com.miletor.basketball.action.FRIEND_FOUND", extras);
                     FriendModule.this.eventService.fireEvent(event);
                     if (sendNotification) {
                        FriendModule.this.notifyFriendFound(entry);
                     }

                     synchronized (FriendModule.this) {
                        // The first cleanup run comes 60 s after creation, then one every 60 s.
                        if (FriendModule.this.cleanupTimer == null) {
                           FriendModule.this.cleanupTimer = new Timer();
                           FriendModule.this.cleanupTimer.schedule(new FriendCleanupTask(), 60000L, 60000L);
                        }
                     }
                  } else {
                     Log.warn(FriendModule.logTag, "Event service not set, can't inform about friend found");
                  }

                  FriendModule.this.notifyObservers();
               }
            } else {
               FriendModule.this.friends.remove(shortId);
               FriendModule.this.notifyObservers();
            }
         }
      });
   }

   /**
    * Actions onEvent admits per category; every other category gets an empty list, so its events
    * never reach a hook.
    */
   @Override
   public List getActions(String category) {
      switch (category) {
         case "com.miletor.shared.equipment.category.MANAGER":
            return Arrays.asList("com.miletor.shared.equipment.action.BLUETOOTH_AUTHORIZED");
         case "com.miletor.shared.services.category.OS_EVENT":
            return Arrays.asList("com.miletor.shared.services.action.ENTER_BACKGROUND", "com.miletor.shared.services.action.ENTERED_FOREGROUND");
         case "com.miletor.shared.equipment.category.DISCOVERY":
            return Arrays.asList("com.miletor.shared.equipment.action.EQUIPMENT_BLUETOOTH_STATUS");
         default:
            return Collections.emptyList();
      }
   }

   @Override
   public List getEventTypes() {
      return Arrays.asList("com.miletor.shared.equipment.category.DISCOVERY", "com.miletor.shared.services.category.OS_EVENT", "com.miletor.shared.equipment.category.MANAGER");
   }

   /**
    * Needs a loaded current player, else returns an empty list. Values are copied out of the
    * synchronized map before filtering, and a player reached through two short ids is listed once.
    * With the 30000 ms default, an entry seen 29 s ago is included and one seen 31 s ago is not,
    * even before cleanup removes it.
    */
   public List getFriends() {
      Player currentPlayer = this.persistenceService.getCurrentPlayer();
      long now = System.currentTimeMillis();
      if (currentPlayer == null) {
         return Collections.emptyList();
      }
      ArrayList entries = new ArrayList(this.friends.values());
      ArrayList result = new ArrayList(entries.size());
      for (FriendEntry entry : (ArrayList<FriendEntry>) entries) {
         com.miletor.shared.model.extensions.Player friendPlayer = entry.player;
         if (friendPlayer != null && friendPlayer.isFriend(currentPlayer) && now - entry.lastSeen < this.timeoutMillis && !result.contains(entry.player)) {
            result.add(entry.player);
         }
      }

      return result;
   }

   @Override
   public List getRemoteNotifications() {
      return Arrays.asList("com.miletor.basketball.action.FRIEND_FOUND", "com.miletor.basketball.action.FRIEND_LOST", "com.miletor.basketball.action.FRIEND_REQUEST", "com.miletor.basketball.action.FRIEND_MODEL_UPDATED");
   }

   /**
    * FRIEND_LOST and the remote notification go out only for an entry that had resolved to a
    * player; an unresolved placeholder is dropped with just the observer notification. Cancelling
    * the timer when the map empties lets the next resolved friend start a new one.
    */
   protected void removeFriend(String shortId) {
      if (shortId == null) {
         return;
      }
      Log.debug(logTag, "Friend lost " + shortId);
      FriendEntry entry = (FriendEntry) this.friends.remove(shortId);
      this.setChanged();
      if (this.eventService != null && entry != null && entry.player != null) {
         Map<String, Object> extras = new HashMap<>();
         extras.put("com.miletor.basketball.extra.PLAYER_ID", entry.player.getIdentifier());
         Event event = this.eventService.createEvent("com.miletor.basketball.category.FRIEND_EVENT", "com.miletor.basketball.action.FRIEND_LOST", extras);
         this.eventService.fireEvent(event);
         this.notifyFriendLost(entry);
      }

      if (this.friends.size() == 0) {
         synchronized (this) {
            Timer timer = this.cleanupTimer;
            if (timer != null) {
               timer.cancel();
               this.cleanupTimer = null;
            }
         }
      }

      this.notifyObservers();
   }

   protected void onFriendModelUpdated(String playerId) {
      Log.debug(logTag, "Friend model updated " + playerId);
      this.fireFriendEvent("com.miletor.basketball.action.FRIEND_MODEL_UPDATED", playerId);
   }

   protected void onFriendRequest(String playerId) {
      Log.debug(logTag, "Friend request found " + playerId);
      this.fireFriendEvent("com.miletor.basketball.action.FRIEND_REQUEST", playerId);
   }

   /**
    * Same filtering as getFriends but keeps non-friends, and drops the current player by reference
    * comparison rather than equals.
    */
   public List getNonFriends() {
      Player currentPlayer = this.persistenceService.getCurrentPlayer();
      long now = System.currentTimeMillis();
      if (currentPlayer == null) {
         return Collections.emptyList();
      }
      ArrayList entries = new ArrayList(this.friends.values());
      ArrayList result = new ArrayList(entries.size());
      for (FriendEntry entry : (ArrayList<FriendEntry>) entries) {
         com.miletor.shared.model.extensions.Player otherPlayer = entry.player;
         if (otherPlayer != null && otherPlayer != currentPlayer && !otherPlayer.isFriend(currentPlayer) && now - entry.lastSeen < this.timeoutMillis && !result.contains(entry.player)) {
            result.add(entry.player);
         }
      }

      return result;
   }

   /**
    * Builds the id from the hex hash of a random UUID cut to at most six characters: a hash
    * printing as 9f3c07a1 yields 9f3c07, while a small hash printing as 3f stays 3f. It is stored
    * on the current player through a callback; when that lookup returns no player the field is
    * reset to null so a later call generates a new id.
    */
   protected String getOrCreateShortId() {
      if (this.shortIdentifier == null) {
         String hex = Integer.toHexString(UUID.randomUUID().toString().hashCode());
         this.shortIdentifier = hex.substring(0, Math.min(6, hex.length()));
         this.persistenceService.getCurrentPlayer(new PersistenceService.Callback() {
            @Override
            public void onCompleted(List list) {
               if (list.isEmpty()) {
                  FriendModule.this.shortIdentifier = null;
               } else {
                  Player player = (Player) list.get(0);
                  player.setShortIdentifier(FriendModule.this.shortIdentifier);
                  FriendModule.this.persistenceService.store(player);
               }
            }
         });
      }

      return this.shortIdentifier;
   }

   @Override
   protected void onBallManagerEvent(Event event) {
      if (event.getAction().equals("com.miletor.shared.equipment.action.BLUETOOTH_AUTHORIZED")) {
         this.onAuthorized();
      }
   }

   /**
    * Boolean.TRUE or Integer 1 starts advertising and scanning; any other value, e.g.
    * Boolean.FALSE or 0, stops both. Clearing shortIdentifier first makes the next
    * getOrCreateShortId produce a new id.
    */
   @Override
   protected void onDiscoveryEvent(Event event) {
      if (event.getAction().equals("com.miletor.shared.equipment.action.EQUIPMENT_BLUETOOTH_STATUS")) {
         Object value = event.getValue("com.miletor.shared.equipment.extra.VALUE");
         if (!value.equals(Boolean.TRUE) && !value.equals(1)) {
            this.stopAdvertising();
            this.stopScanning();
         } else {
            this.shortIdentifier = null;
            this.startAdvertising();
            this.startScanning();
         }
      }
   }

   @Override
   protected void onOSEvent(Event event) {
      String action = event.getAction();
      // Entering foreground and entering background both restart advertising.
      if (action.equals("com.miletor.shared.services.action.ENTERED_FOREGROUND")) {
         this.stopAdvertising();
         this.startAdvertising();
      } else if (action.equals("com.miletor.shared.services.action.ENTER_BACKGROUND")) {
         this.stopAdvertising();
         this.startAdvertising();
      }
   }

   protected void startAll() {
      // Loads the models of the current user and of their friends before starting again.
      this.loadFriendModels();
      this.startAdvertising();
      this.startScanning();
   }

   protected void stopAll() {
      this.stopAdvertising();
      this.stopScanning();
   }

   /**
    * The category argument is an action name carried in the CATEGORY extra of a NOTIFY event.
    * Sends are throttled per entry: with 30000 ms, notified at lastSeen 100000 then seen at 120000
    * gives 20000 and is skipped, while 131000 gives 31000 and sends. A new entry has lastNotified
    * 0, so its first send passes.
    */
   protected void sendRemoteNotification(FriendEntry entry, String category) {
      if (entry.player != null && this.eventService != null) {
         long lastSeen = entry.lastSeen;
         if (lastSeen - entry.lastNotified >= this.timeoutMillis) {
            // Advanced before the current-player check, so a send skipped for lack of a current
            // player still opens a new window.
            entry.lastNotified = lastSeen;
            Log.debug(logTag, "Sending remote notification " + category + " to " + entry.player.getIdentifier());
            Player currentPlayer = this.persistenceService.getCurrentPlayer();
            if (currentPlayer == null) {
               return;
            }

            Map extras = new HashMap();
            extras.put("com.miletor.shared.services.extra.CATEGORY", category);
            extras.put("com.miletor.shared.services.extra.TITLE", "You've been seen");
            extras.put("com.miletor.shared.services.extra.ALERT", "Your friend " + currentPlayer.getName() + " saw you.");
            extras.put("com.miletor.shared.services.extra.EVENT_ID", "734364");
            // Creates this device's short id if none exists yet; the friend's identifier fills
            // both PEER and TOKEN.
            extras.put("com.miletor.basketball.extra.PLAYER_SHORT_ID", this.getOrCreateShortId());
            extras.put("com.miletor.shared.services.extra.PEER", entry.player.getIdentifier());
            extras.put("com.miletor.shared.services.extra.TOKEN", entry.player.getIdentifier());
            extras.put("com.miletor.shared.services.extra.DATA_ONLY", Boolean.TRUE);
            Event event = this.eventService.createEvent("com.miletor.basketball.category.FRIEND_EVENT", "com.miletor.shared.services.action.NOTIFY", extras);
            this.eventService.fireEvent(event);
         }
      }
   }

   /**
    * The Player overloads pass only getIdentifier() to the matching abstract by-id method.
    */
   public void updatePlayer(Player player) {
      this.updatePlayerById(player.getIdentifier());
   }

   public abstract void updatePlayerById(String playerId);

   public void addPlayer(Player player) {
      this.addFriendById(player.getIdentifier());
   }

   public abstract void addFriendById(String playerId);

   public void clearPlayer(Player player) {
      this.clearFriendById(player.getIdentifier());
   }

   public abstract void clearFriendById(String playerId);

   abstract void loadFriendModels();

   /**
    * Adds or refreshes without remote notifications; a new entry still fires FRIEND_FOUND events.
    */
   protected void addFriendQuietly(String shortId) {
      this.addFriend(shortId, false);
   }

   public String getFriendKey(Player player) {
      return this.lookupFriendKey(player.getIdentifier());
   }

   abstract String lookupFriendKey(String playerId);

   abstract void onAuthorized();

   public boolean hasFriend(String playerId) {
      return this.lookupFriendKey(playerId) != null;
   }

   public boolean isPending(String playerId) {
      return this.pendingIds.containsKey(playerId);
   }

   public void removePlayer(Player player) {
      this.removeFriendById(player.getIdentifier());
   }

   public abstract void removeFriendById(String playerId);

   public abstract void startAdvertising();

   public abstract void startScanning();

   public abstract void stopAdvertising();

   public abstract void stopScanning();

   /**
    * player stays null until the query resolves it; lastSeen starts at creation and is refreshed
    * on each sighting; lastNotified starts at 0 and holds the lastSeen of the last remote
    * notification.
    */
   static class FriendEntry {
      long lastNotified;
      Player player;
      long lastSeen = System.currentTimeMillis();

      public FriendEntry() {
      }
   }

   /** Periodically drops friends that have not been seen within the timeout. */
   protected class FriendCleanupTask extends TimerTask {
      /**
       * Runs on the Timer thread over a copy of the keys, since removeFriend changes the map. Only
       * resolved entries strictly older than timeoutMillis go; with 30 s and a 60 s period, an
       * entry 29 s old at one run is removed at the next, when it is 89 s old.
       */
      @Override
      public void run() {
         long now = System.currentTimeMillis();
         for (String shortId : new ArrayList<String>(FriendModule.this.friends.keySet())) {
            FriendEntry entry = (FriendEntry) FriendModule.this.friends.get(shortId);
            if (entry != null && entry.player != null && now - entry.lastSeen > FriendModule.this.timeoutMillis) {
               FriendModule.this.removeFriend(shortId);
            }
         }
      }
   }
}
