package com.syratec.voiceAPIService.view;

/**
 * Marker for the objects a model's getView returns. It declares nothing; callers cast the result
 * to the concrete view, normally ResponseView, before serializing it.
 */
public interface ViewInterface {

}
