/*
 * Liquid template context built from a variable map with liqp's default protection, render and
 * parse settings. The variables are copied into a new HashMap, so later changes to the caller's
 * map do not reach the template. getSawContextDependentLiquid returns false here, and a subclass
 * overrides it to report a dependence on the totals context.
 */
package com.valdavio.aragonite.interfaces;

import java.util.HashMap;
import java.util.Map;

import liqp.ParseSettings;
import liqp.ProtectionSettings;
import liqp.RenderSettings;
import liqp.TemplateContext;

/**
 * The variables a Liquid template renders against. Subclasses resolve further names on demand
 * and report whether the output depended on the totals context it was rendered in.
 */
public class LiquidContext extends TemplateContext {

    public LiquidContext(Map<String, ?> variables) {
        super(new ProtectionSettings.Builder().build(), new RenderSettings.Builder().build(),
                new ParseSettings.Builder().build(), new HashMap<String, Object>(variables));
    }

    /** True when rendering read something that differs between the main and totals contexts. */
    public boolean getSawContextDependentLiquid() {
        return false;
    }
}
