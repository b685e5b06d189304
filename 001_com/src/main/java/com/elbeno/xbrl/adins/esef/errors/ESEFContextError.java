/*
 * Reports an ESEF check failure tied to one XBRL context. The constructor builds a plain-text
 * message naming the context id for the base class. It also keeps the context and the raw error
 * text, so the linked HTML form can be rebuilt later with an anchor on the context id.
 */
package com.elbeno.xbrl.adins.esef.errors;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.quality.QualityCheck;

public abstract class ESEFContextError extends ESEFValidationInconsistency {

    protected static String message = "In context '%1$s', %2$s";
    /**
     * Same placeholders as message, plus argument 3, the reference from the keys provider, which
     * becomes the anchor target.
     */
    private static String lmessages= "In context <a href='%3$s'>%1$s</a>, %2$s";
    private XBRLContext ctx;
    private String error;


    public ESEFContextError(ESEFErrorMessage message, String error, XBRLContext ctx, QualityCheck<ESEFProcessor> rule) {
        super(message, prepareMessage(ctx, error), rule);
        this.ctx = ctx;
        this.error = error;
    }


    /**
     * Static because it runs inside the super(...) call, before any field is set; it reads the
     * static template, not the constructor parameter of the same name.
     */
    private static String prepareMessage(XBRLContext ctx, String errorText) {
        return String.format(message, ctx.getId(), errorText);
    }

    @Override
    protected String getLinkableMessageForRule(KeysForFactsProvider factsKeys, LabelsProvider labels) {
        // With no keys provider the href is empty, e.g. context c1 gives <a href=''>c1</a>;
        // otherwise the context is registered and its returned reference used.
        String ref= factsKeys==null? "":factsKeys.addContextRef(new KeysForFactsProvider.ReferenciableContext(getContext()));
        return String.format(lmessages, ctx.getId(), error,ref);
    }

    public XBRLContext getContext() {
        return this.ctx;
    }
}
