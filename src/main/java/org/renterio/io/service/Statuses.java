package org.renterio.io.service;

/** Statuses an Io environment is expected to reach or is currently in. */
public enum Statuses {
    STARTED, STOPPED, STARTING
}
