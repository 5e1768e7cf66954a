/*
 * Carries one MOTD profile as Gson builds it from the editor's JSON or from config.yml's maps. The
 * compact constructor turns every null component into an empty string or an immutable empty list,
 * so readers of a profile never meet a null component.
 */
package com.elrono.simplemotd;

import java.util.List;

/** One MOTD profile; the colour and gradient lists hold one entry per line, and icon is icons/<id>.png or blank. */
public record MotdProfile(String id, String name, List<String> lines, List<String> colors, List<Boolean> gradients,
        List<String> gradientStarts, List<String> gradientEnds, String icon) {
    /** A field missing from the JSON, null from Gson, becomes empty, so the editor's checks answer 400. */
    public MotdProfile {
        id = id == null ? "" : id; name = name == null ? "" : name; icon = icon == null ? "" : icon;
        lines = lines == null ? List.of() : lines; colors = colors == null ? List.of() : colors; gradients = gradients == null ? List.of() : gradients;
        gradientStarts = gradientStarts == null ? List.of() : gradientStarts; gradientEnds = gradientEnds == null ? List.of() : gradientEnds;
    }
}
