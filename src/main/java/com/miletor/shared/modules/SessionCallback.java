/*
 * Adapts a persistence query completion into PdmModule.invokeStorePdm: the manager, session,
 * PdmCallback and player list captured at construction are passed, in that order, together with
 * the query's result list when onCompleted fires.
 */
package com.miletor.shared.modules;

import com.miletor.shared.model.Session;
import com.miletor.shared.services.PersistenceService;

import java.util.List;

public final class SessionCallback implements PersistenceService.Callback {
    public final PdmModule manager;
    public final Session session;
    public final List players;
    private final PdmModule.PdmCallback callback;

    /**
     * The callback argument is kept and passed on below.
     */
    public SessionCallback(PdmModule manager, Session session, PdmModule.PdmCallback callback, List entries) {
        this.manager = manager;
        this.session = session;
        this.players = entries;
        this.callback = callback;
    }

    @Override
    public final void onCompleted(List list) {
        PdmModule.invokeStorePdm(this.manager, this.session, this.callback, this.players, list);
    }
}
