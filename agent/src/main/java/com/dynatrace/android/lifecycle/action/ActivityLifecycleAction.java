/*
 * Records one owner's lifecycle events as timing points keyed by event type, along with a fixed
 * creation point and a parent action and end point that are set later. Events come in through
 * addEvent into a synchronized map, and getLifecycleEvents returns snapshots copied under that
 * map's lock. Equality, hashing and the string form cover all five fields.
 */
package com.dynatrace.android.lifecycle.action;

import com.dynatrace.android.lifecycle.Action;
import com.dynatrace.android.lifecycle.MeasurementPoint;
import com.dynatrace.android.lifecycle.event.ActivityEventType;
import com.dynatrace.android.lifecycle.event.LifecycleEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ActivityLifecycleAction implements LifecycleAction {

    /**
     * Holds at most one point per event type; the wrapper locks single calls, but copying or
     * iterating needs the map's own lock.
     */
    private final Map<ActivityEventType, MeasurementPoint> lifecycleEvents = Collections
            .synchronizedMap(new HashMap<ActivityEventType, MeasurementPoint>());
    private final String lifecycleOwner;
    private final MeasurementPoint pointOfCreation;
    /**
     * Null until setParentAction is called; equals, hashCode and toString handle null explicitly.
     */
    private Action parentAction;
    private MeasurementPoint endPoint;

    public ActivityLifecycleAction(String lifecycleOwner, MeasurementPoint pointOfCreation) {
        this.lifecycleOwner = lifecycleOwner;
        this.pointOfCreation = pointOfCreation;
    }

    /**
     * Adds a lifecycle event to the action. An earlier event of the same type is replaced.
     *
     * @param entry LifecycleEvent, from which the required information for logging will be extracted.
     */
    @Override
    public void addEvent(final LifecycleEvent entry) {
        // Only the timestamp and sequence number are kept; the event object itself is not
        // retained.
        lifecycleEvents.put(entry.getEventType(), new MeasurementPoint(entry.getTimestamp(), entry.getSequenceNumber()));
    }

    /**
     * Returns an unmodifiable copy of internal Map containing associations between ActivityEventType and MeasurementPoints.
     *
     * @return non-null but possibly empty unmodifiable Map
     */
    public Map<ActivityEventType, MeasurementPoint> getLifecycleEvents() {
        final HashMap<ActivityEventType, MeasurementPoint> mapCopy;
        // The copy constructor iterates the source, so holding the wrapper's lock keeps a
        // concurrent addEvent from changing the map mid-copy.
        synchronized (lifecycleEvents) {
            mapCopy = new HashMap<ActivityEventType, MeasurementPoint>(lifecycleEvents);
        }
        // Because the result is a copy, events added afterwards do not appear in it.
        return Collections.unmodifiableMap(mapCopy);
    }

    public String getLifecycleOwner() {
        return lifecycleOwner;
    }

    public MeasurementPoint getCreationPoint() {
        return pointOfCreation;
    }


    public Action getParentAction() {
        return parentAction;
    }


    public void setParentAction(final Action parentAction) {
        this.parentAction = parentAction;
    }

    public MeasurementPoint getEndPoint() {
        return endPoint;
    }

    @Override
    public void setEndPoint(MeasurementPoint endPoint) {
        this.endPoint = endPoint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ActivityLifecycleAction that = (ActivityLifecycleAction) o;

        if (!lifecycleEvents.equals(that.lifecycleEvents)) {
            return false;
        }
        // Owner and creation point are dereferenced without null checks, so a null passed to the
        // constructor makes equals and hashCode throw NullPointerException.
        if (!lifecycleOwner.equals(that.lifecycleOwner)) {
            return false;
        }
        if (!pointOfCreation.equals(that.pointOfCreation)) {
            return false;
        }
        if (parentAction != null ? !parentAction.equals(that.parentAction) : that.parentAction != null) {
            return false;
        }
        return endPoint != null ? endPoint.equals(that.endPoint) : that.endPoint == null;

    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals with the usual multiplier 31, with null fields
        // adding 0; the result changes whenever an event is added or a setter runs.
        int result = lifecycleEvents.hashCode();
        result = 31 * result + lifecycleOwner.hashCode();
        result = 31 * result + pointOfCreation.hashCode();
        result = 31 * result + (parentAction != null ? parentAction.hashCode() : 0);
        result = 31 * result + (endPoint != null ? endPoint.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ActivityLifecycleAction{" +
                "lifecycleEvents=" + lifecycleEvents +
                ", lifecycleOwner='" + lifecycleOwner + '\'' +
                ", pointOfCreation=" + pointOfCreation +
                ", parentAction=" + parentAction +
                ", endPoint=" + endPoint +
                '}';
    }
}
