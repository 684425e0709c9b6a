/*
 * Holds one calibration for a player: direction, inclination, tilt angle and its variance, linked
 * to the Basket and Session it belongs to. The Player link is marked @JsonIgnore, while the Basket
 * and Session links are not.
 */
package com.miletor.shared.model;

import app.json.JsonIgnore;

public interface Calibration extends Identifiable {
    /**
     * Contains a $playerId segment, so calibrations sit under a single player.
     */
    final public static String PATH = "players/$playerId/calibrations";

    public Basket getBasket();

    public Double getDirection();

    @Override
    public String getIdentifier();

    public Double getInclination();

    @JsonIgnore
    public Player getPlayer();

    public Session getSession();

    public Double getTiltAngle();

    public Double getTiltAngleVar();

    public String serializedJSON();

    public void setBasket(Basket basket);

    public void setDirection(Double direction);

    @Override
    public void setIdentifier(String identifier);

    public void setInclination(Double inclination);

    public void setPlayer(Player player);

    public void setSession(Session session);

    public void setTiltAngle(Double tiltAngle);

    public void setTiltAngleVar(Double tiltAngleVar);

}
