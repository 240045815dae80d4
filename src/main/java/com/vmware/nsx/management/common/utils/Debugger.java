package com.vmware.nsx.management.common.utils;

import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.management.common.exceptions.OperationInterruptedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Debugger is a debugging utility class which allows injection of failures anywhere in the code.
 * <br>
 * Each property name is mapped to an Action, defined as "TYPE/freq/sleepInSec". For example, "THROW/3" means
 * the property throws a RuntimeException once every 3 times it is fired. A property is set through Debugger.set().
 * <br>
 * The ActionType can have the following values:
 * 1. THROW: Throw a RuntimeException <br>
 * 2. SLEEP: Sleep for a period of time<br>
 * 3. SLEEP_NOEX: Sleep for a period of time, while ignoring any interrupt exception <br>
 * 4. ENABLED: (always on) fire() returns true without any further action<br>
 * The frequency determines how often the action is performed when the property is fired:
 * 1. 0 or 1: associated action will fire always.<br>
 * 2. N: associated action to fire every N times<br>
 * The sleep time in seconds is only required for the SLEEP and SLEEP_NOEX actions.
 */
public class Debugger {

    private static final Logger logger = Logger.getLogger();

    enum ActionType {
        THROW,
        SLEEP,
        SLEEP_NOEX,
        ENABLED;   // always on - apply the default behavior

        /**
         * Case-insensitive. An unknown name throws IllegalArgumentException.
         */
        public static ActionType from(String str) {
            return ActionType.valueOf(str.toUpperCase());
        }

        public boolean isSleepAction() {
            return (this == SLEEP) || (this == SLEEP_NOEX);
        }
    }

    public static class Action {
        ActionType actionType;
        int freq = 0, sleepInSec = 0, counter = 0;

        public Action(String def) {
            if (Utils.isNullOrEmpty(def))
                throw new IllegalArgumentException("Invalid parameter def");

            // The limit of 3 keeps anything after the second slash in parts[2]. "SLEEP/2/5/x"
            // fails in parseInt, while extra parts after a THROW freq are ignored.
            String[] parts = def.split("/", 3);
            if (parts.length < 1)
                throw new IllegalArgumentException("Invalid parameter def");

            actionType = ActionType.from(parts[0]);
            // ENABLED ignores any further parts; freq and sleepInSec stay 0.
            if (actionType == ActionType.ENABLED)
                return;

            if (parts.length < 2)
                throw new IllegalArgumentException("Missing freq parameter");

            freq = Integer.parseInt(parts[1]);
            if (freq < 0)
                throw new IllegalArgumentException("Parameter freq must be >= 0");

            if (actionType.isSleepAction()) {
                if (parts.length < 3)
                    throw new IllegalArgumentException("Missing sleepInSec parameter");
                sleepInSec = Integer.parseInt(parts[2]);
            }
        }

        @Override
        public String toString() {
            return Utils.formatAsLogSFPattern("{}/{}/{}-{}", actionType, freq, sleepInSec, counter);
        }
    }

    /**
     * Shared static state; the map is synchronized and fire() counts under the action's lock.
     */
    static Map<String, Action> property = Collections.synchronizedMap(new HashMap<>());   //maintain the mapping of each property with their action.

    /**
     * Return the action associated with a property name.
     */
    public static Action get(String name) {
        return property.get(name);
    }

    /**
     * Set a property with its action.
     */
    public static void set(String name, Action action) {
        property.put(name, action);
    }

    public static void set(String name, String actionDef) {
        property.put(name, new Action(actionDef));
    }

    /**
     * Remove a property and its action.
     */
    public static void remove(String name) {
        property.remove(name);
    }

    /**
     * Main Debugger method which fires a property.
     * On firing a property, the Action defined for the property is executed.
     * @return Returns true if the property is enabled or its sleep action was performed, false otherwise.
     */
    public static boolean fire(String name) {
        Action action = get(name);
        if (action == null)
            return false;

        if (action.actionType == ActionType.ENABLED)
            return true;  // return immediately if the property is simply enabled

        // Post-increment means the first fire sees 0. With freq 3 the action runs on calls 1, 4,
        // 7, … (counter 0, 3, 6). Logs show counter+1.
        int counter;
        synchronized (action) {
            counter = action.counter++;
        }
        //set back the action with the updated counter, unless it was removed or replaced meanwhile.
        property.replace(name, action, action);

        // A freq of 0 or 1 means every call, which also keeps the modulo below from dividing by
        // zero.
        boolean always = (action.freq < 2);
        if (!always && ((counter % action.freq) != 0))
            return false;

        String caller = Utils.getCaller();  // Get the name of the calling routine.
        switch (action.actionType) {
            case THROW:
                if (always)
                    logger.warn("*** FP ({}) hit in: {}() [always], throw exception", name, caller);
                else
                    logger.warn("*** FP ({}) hit in: {}() [#{}/{}], throw exception", name, caller, counter + 1, action.freq);
                // THROW never returns; the exception propagates out of fire to its caller.
                throw new RuntimeException("*** FP hit: " + name);

            case SLEEP:
                if (always)
                    logger.warn("*** FP ({}) hit in: {}() [always], sleep for {} sec", name, caller, action.sleepInSec);
                else
                    logger.warn("*** FP ({}) hit in: {}() [#{}/{}], sleep for {} sec", name, caller, counter + 1, action.freq, action.sleepInSec);
                // An interrupt here surfaces as OperationInterruptedException. SLEEP_NOEX instead
                // logs it, and the interrupt status stays cleared.
                sleep(action.sleepInSec);
                return true;

            case SLEEP_NOEX:
                if (always)
                    logger.warn("*** FP ({}) hit in: {}() [always], sleep_noex for {} sec", name, caller, action.sleepInSec);
                else
                    logger.warn("*** FP ({}) hit in: {}() [#{}/{}], sleep_noex for {} sec", name, caller, counter + 1, action.freq, action.sleepInSec);
                sleepNoEx(action.sleepInSec);
                return true;

            // Every current type returns or throws before this point. A new ActionType without a
            // case lands here and counts as not hit.
            default:
                logger.warn("Invalid action type: {}", action.actionType);
                return false;
        }
    }

    /**
     * Return all the properties with their actions.
     * @return Returns the set of all property entries.
     */
    public static Set<Map.Entry<String, Action>> getAll() {
        // A live view of the map, so later set or remove calls show through it.
        return property.entrySet();
    }

    /**
     * Return all the properties sorted.
     * @return Returns the list of all properties in the property hash, sorted.
     */
    public static List<String> getSortedKeys() {
        // A sorted snapshot; Arrays.asList gives a fixed-size list.
        String[] keys = property.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        return Arrays.asList(keys);
    }

    /**
     * Clear all the properties and their defined actions.
     */
    public static void clearAll() {
        property.clear();
    }

    /**
     * Sleep for a particular amount of time period.
     * @param timeoutInSec Time period in seconds for which the fault injection needs to be paused
     */
    private static void sleep(long timeoutInSec) {
        try {
            // seconds * 1000 is computed in long, so large values do not overflow int.
            Thread.sleep(timeoutInSec * 1000);
        } catch (InterruptedException e) {
            throw new OperationInterruptedException(e, "Thread interrupted during FailurePoint sleep");
        }
    }

    /**
     * Sleep for the defined time period, and ignores any interrupts thrown during that time period.
     * @param timeoutInSec Time period in seconds for which the fault injection needs to be paused
     */
    private static void sleepNoEx(long timeoutInSec) {
        try {
            Thread.sleep(timeoutInSec * 1000);
        } catch (InterruptedException e) {
            logger.info("Ignore InterruptedException in sleepNoEx()");
        }
    }
}
