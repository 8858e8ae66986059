package com.belrazo.binder.model.entity;

/**
 * What a flow screen is opened on (a todo, a signature file, a transaction ...). A mocked object
 * stands for a workflow step whose real object has not been created yet.
 */
public interface BaseObject {
    String getId();

    boolean isMocked();
}
