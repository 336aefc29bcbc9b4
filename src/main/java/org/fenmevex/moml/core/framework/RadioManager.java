package org.fenmevex.moml.core.framework;

/**
 * Radio button groups of one engine (MomlEngine.getRadioManager()).
 */
public class RadioManager {
}
