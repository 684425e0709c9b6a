/*
 * Names a submodule of a GameModule, with its index, abbreviation and CSS animation.
 */
package com.miletor.shared.model;

import app.json.JsonIgnore;

public interface GameSubmodule {
    public String getAbbr();

    public String getCssAnimation();

    public Number getIndex();

    @JsonIgnore
    public GameModule getModule();

}
