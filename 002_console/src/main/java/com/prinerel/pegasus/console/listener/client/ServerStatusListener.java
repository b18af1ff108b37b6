/*
 * Tracks which servers are dead or picked off, using server-dead and server-revive events. notify
 * ignores every other event type and does nothing when pegasus.console.enabled is "false". It
 * takes the event source as the server address; a dead event may also carry a server-is-pickoff
 * flag. ServerStatusContext keeps the flags in static maps, and getAllServerStatus turns them into
 * a per-server snapshot. All three context methods take one shared lock, so updates and snapshots
 * never interleave.
 */
package com.prinerel.pegasus.console.listener.client;

import com.prinerel.pegasus.common.event.AsyncNotifyListener;
import com.prinerel.pegasus.common.event.Event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ServerStatusListener implements AsyncNotifyListener {


    /**
     * 监听通知事件
     *
     * @param event 通知事件
     */
    @Override
    public void notify(Event event) {
        String serverEnabled = System.getProperty("pegasus.console.enabled");
        if ("false".equals(serverEnabled)) {
            return;
        }
        if (!event.getType().equals("server-dead") && !event.getType().equals("server-revive"))
            return;
        //调用服务的服务器地址
        String server = (String) event.getSource();
        //服务是否摘取
        if (event.getType().equals("server-dead")) {
            // A missing server-is-pickoff property is treated as false.
            Boolean pickOff = (Boolean) event.getProperty("server-is-pickoff");
            ServerStatusContext.setDead(server, (pickOff == null) ? false : pickOff);
        } else {//服务是否恢复存活状态
            ServerStatusContext.setRevive(server);
        }
    }


    public static class ServerStatusContext {
        /**
         * Per-server flags keyed by address; entries are added but never removed, so a server
         * stays listed once it has been seen.
         */
        private static ConcurrentMap<String, AtomicBoolean> deadStatus = new ConcurrentHashMap<String, AtomicBoolean>();
        private static ConcurrentMap<String, AtomicBoolean> pickOffStatus = new ConcurrentHashMap<String, AtomicBoolean>();
        private static final Lock lock = new ReentrantLock();

        public static void setDead(String server, boolean isPickOff) {
            try {
                lock.lock();
                AtomicBoolean dead = deadStatus.get(server);
                // A first sighting creates the flag already true, which makes the compareAndSet
                // below a no-op; for a known server it flips false to true.
                if (dead == null) {
                    dead = new AtomicBoolean(true);
                    deadStatus.putIfAbsent(server, dead);
                }
                dead.compareAndSet(false, true);

                AtomicBoolean pickOff = pickOffStatus.get(server);
                if (pickOff == null) {
                    pickOff = new AtomicBoolean(false);
                    pickOffStatus.putIfAbsent(server, pickOff);
                }

                // Afterwards pickOff always equals isPickOff: if the flag holds the opposite value
                // it is swapped, and if it already matches nothing changes. For example, stored
                // false with isPickOff true becomes true, and stored true with isPickOff true
                // stays true.
                pickOff.compareAndSet(!isPickOff, isPickOff);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Revive leaves the pick-off flag alone, so a server marked picked off keeps that mark
         * after reviving.
         */
        public static void setRevive(String server) {
            try {
                lock.lock();
                AtomicBoolean dead = deadStatus.get(server);
                // An unseen server is first registered as dead and then revived by the
                // compareAndSet below, so it ends up listed as alive.
                if (dead == null) {
                    dead = new AtomicBoolean(true);
                    deadStatus.putIfAbsent(server, dead);
                }

                dead.compareAndSet(true, false);
            } finally {
                lock.unlock();
            }
        }

        public static Map<String, ServerStatus> getAllServerStatus() {
            try {
                lock.lock();
                // The maps are copied under the lock; the AtomicBoolean values are shared with the
                // live maps, but reading them before unlocking keeps each dead and pick-off pair
                // consistent.
                Map<String, AtomicBoolean> currentDeadStatus = new HashMap(deadStatus);
                Map<String, AtomicBoolean> currentPickOffStatus = new HashMap(pickOffStatus);
                Map<String, ServerStatus> result = new HashMap<String, ServerStatus>();
                ServerStatus serverStatus = null;

                // Only servers with a dead/alive entry are reported, and a missing pick-off entry
                // reads as false.
                for (Map.Entry<String, AtomicBoolean> entry : currentDeadStatus.entrySet()) {
                    boolean dead = entry.getValue().get();
                    boolean pickOff = currentPickOffStatus.get(entry.getKey()) == null ? false : currentPickOffStatus.get(entry.getKey()).get();
                    serverStatus = new ServerStatus(dead, pickOff, entry.getKey());
                    result.put(entry.getKey(), serverStatus);
                }
                return result;
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Serializable per-server value built by getAllServerStatus; the two-argument constructor
     * leaves ip null.
     */
    public static class ServerStatus implements Serializable {
        private static final long serialVersionUID = -3598571129146027330L;
        //服务是否死了，true：死了，false：还活着
        private boolean isDead = false;
        //服务是否摘取，true被摘取，false没有摘取
        private boolean isPickOff = false;
        //服务的地址
        private String ip;

        public ServerStatus(boolean dead, boolean pickOff) {
            this.isDead = dead;
            this.isPickOff = pickOff;
        }

        public ServerStatus(boolean dead, boolean pickOff, String ip) {
            this.isDead = dead;
            this.isPickOff = pickOff;
            this.ip = ip;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public boolean isDead() {
            return isDead;
        }

        public void setDead(boolean dead) {
            this.isDead = dead;
        }

        public boolean isPickOff() {
            return isPickOff;
        }

        public void setPickOff(boolean pickOff) {
            this.isPickOff = pickOff;
        }
    }
}
