/*
 * Base for persistence services. store hands the entity to the subclass's storeInternal and, on
 * success, announces it as a PERSISTENCE_STORE_UPDATED event. getAll fans a list of ids out into
 * single get calls and gathers the results into one ordered callback. setEventService must be
 * called before any successful store, since didStore fires through eventService.
 */
package com.miletor.shared.services;

import com.miletor.shared.model.Entity;
import com.miletor.shared.model.Identifiable;
import com.miletor.shared.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public abstract class AbstractPersistenceService implements PersistenceService {

    private static final String TAG = AbstractPersistenceService.class.getSimpleName();

    protected EventService eventService;

    protected void didStore(Entity entity) {

        Map<String, Object> details = new HashMap<>();
        if (entity instanceof Identifiable) {
            details.put("com.miletor.shared.services.extra.OBJECT_ID", ((Identifiable) entity).getIdentifier());
        }
        String objectType = entity.getClass().getSimpleName();
        // Strips a leading SZFB from the simple class name, so a class SZFBItem is reported as
        // Item, while Item stays unchanged.
        details.put("com.miletor.shared.services.extra.OBJECT_TYPE", objectType.startsWith("SZFB") ? objectType.substring("SZFB".length()) : objectType);
        Event event = eventService.createEvent("com.miletor.shared.services.category.PERSISTENCE_STORE_EVENT",
                "com.miletor.shared.services.action.PERSISTENCE_STORE_UPDATED", details);
        eventService.fireEvent(event);
    }

    @Override
    public <T extends Entity> void getAll(List<String> ids, Class<T> target, List<Map<String, String>> parameters, final Callback<T> callback) {
        if (ids == null || ids.isEmpty()) {
            callback.onCompleted(Collections.emptyList());
            return;

        }

        // results keyed by request index so they come back in request order
        final Map<Integer, T> entitiesById = new TreeMap<>();
        // Holds one flag per request index. The batch is done when every flag is true, which
        // happens in whichever callback arrives last.
        final List<Boolean> completedFlagsFromBatch = new ArrayList<>(Collections.nCopies(ids.size(), false));

        IntStream.range(0, ids.size()).forEach(index -> {

            // prevent null object
            Map<String, String> paramStrings = parameters == null ? null : parameters.get(index);
            get(ids.get(index), target, paramStrings, entities -> {

                // Only the first entity of each response is kept, and an empty response leaves no
                // entry. For ids [a, b, c] where b finds nothing, the result is [entity a, entity
                // c], which is shorter than ids.
                entities.stream().findFirst().ifPresent(entity -> entitiesById.put(index, entity));

                completedFlagsFromBatch.set(index, true);

                List<String> remainingRequests = IntStream.range(0, ids.size())
                        .filter(flagIndex -> !completedFlagsFromBatch.get(flagIndex))
                        .mapToObj(ids::get).collect(Collectors.toList());

                Log.debug(TAG, "getAll " + target.getSimpleName() + " remaining entities " + remainingRequests);

                if (completedFlagsFromBatch.stream().allMatch(flag -> flag)) {
                    callback.onCompleted(new ArrayList<>(entitiesById.values()));
                }
            });
        });
    }

    @Override
    public boolean store(Entity entity) {
        return store(entity, null);
    }

    /**
     * Returns true whatever storeInternal reports; the real outcome reaches completedCallback, and
     * didStore fires only when that outcome is true.
     */
    @Override
    public boolean store(final Entity entity, final Entity.Callback completedCallback) {

        Log.debug(TAG, "Storing object of type " + entity.getClass().getSimpleName());

        storeInternal(entity, val -> {
            if (val) {
                didStore(entity);
            }
            if (completedCallback != null) {
                completedCallback.onStored(val);
            }
        });

        return true;
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    /**
     * This method is package-private, so concrete stores must live in this package. store ignores
     * its boolean return and relies on the callback instead.
     */
    abstract boolean storeInternal(Entity entity, Entity.Callback completedCallback);
}
