package com.quanolin.psoho;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * A static library class for evaluating JavaScript text-based expressions.
 */
public class ScriptEvaluator {

    /**
     * Evaluates a JavaScript expression
     *
     * @param expression Expression
     * @param filterBogusResults Attempt to remove bogus data
     * 
     * @return Evaluated JavaScript expression
     */
    public static String evaluate(String expression, boolean filterBogusResults) 
    {
		// Context.enter binds a context to this thread, and every enter must be paired with the
		// Context.exit in the finally block.
		Context cx = Context.enter();
        String outcome = "";
        try {
			// Level -1 runs the script in interpreted mode instead of generating bytecode.
			cx.setOptimizationLevel(-1);
			cx.setLanguageVersion(Context.VERSION_1_2);
            Scriptable scope = cx.initStandardObjects();
            Object result = cx.evaluateString(scope, expression, "TestScript", 1, null);
            String outcomeString = result.toString();
            outcome = outcomeString;
            if (filterBogusResults) {
                // Strip a trailing ".0" from whole numbers
                if (
                    (outcome.endsWith(".0")) 
                    && 
                    (
                        (AppUtils.isNumeric(outcome.substring(0,outcome.length()-2)))
                    )
                ) {
                    // For example, "12.0" becomes "12", while "12.5" is left as it is.
                    outcome = outcome.substring(0,outcome.length()-2);
                } else if (outcome.toLowerCase().contains("undefined")) {
                    // Any result containing "undefined", in any case, becomes an empty string.
                    outcome = "";
                } else if (outcome.toLowerCase().contains("org.mozilla")) {
                    // Rhino object descriptions are treated as empty
                    outcome = "";
                }
            }
        } finally {
            Context.exit();
        }
        return outcome;
    }
  
}
