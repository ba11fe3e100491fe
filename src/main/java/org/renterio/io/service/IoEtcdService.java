package org.renterio.io.service;

import org.renterio.io.adapter.IoEnvironment;

/** Registers Io environments and their domains in etcd and reads the status their units write. */
public interface IoEtcdService {

    void createEnvironment(IoEnvironment environment);

    void setDomain(IoEnvironment environment);

    void deleteDomain(IoEnvironment environment);

    String getEnvironmentStatus(IoEnvironment environment);
}
