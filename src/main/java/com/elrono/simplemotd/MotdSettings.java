/*
 * Holds every MOTD setting as one record value; edits build a new record, as withProfileIcon does,
 * instead of changing this one.
 */
package com.elrono.simplemotd;

import java.util.List;

/** All MOTD settings, as config.yml and the editor hold them. */
public record MotdSettings(boolean rotation, int active, List<MotdProfile> motds, String icon) {
    /** A field missing from the JSON, null from Gson, becomes empty, so the editor's checks answer 400. */
    public MotdSettings {
        motds = motds == null ? List.of() : motds; icon = icon == null ? "" : icon;
    }

    /** The profile shown. An active index out of range wraps as the rotation step does, or without rotation gives the first. */
    public MotdProfile selected(boolean rotation, int active) {
        // With rotation and two profiles, an active of 3 or -1 gives index 1. An empty list throws
        // on both paths, and with rotation the floorMod by zero throws an ArithmeticException.
        if (rotation) return motds.get(Math.floorMod(active, motds.size()));
        return motds.get(active >= 0 && active < motds.size() ? active : 0);
    }

    /** A copy in which the profile with this id has the given icon. */
    public MotdSettings withProfileIcon(String id, String icon) {
        // Profiles with another id pass through unchanged; every profile with the id gets the
        // icon, whether there are none, one or several.
        return new MotdSettings(rotation, active, motds.stream().map(profile -> !profile.id().equals(id) ? profile : new MotdProfile(profile.id(),
                profile.name(), profile.lines(), profile.colors(), profile.gradients(), profile.gradientStarts(), profile.gradientEnds(), icon)).toList(), this.icon);
    }
}
