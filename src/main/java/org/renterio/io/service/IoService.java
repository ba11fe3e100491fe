/*
 * Drives Io environments: creation, start, stop, deletion, update and status, plus the Connect
 * projects, target platforms and container images they rest on.
 */
package org.renterio.io.service;

import java.util.List;

import org.renterio.connect.data.ConnectProject;
import org.renterio.io.adapter.IoEnvironment;
import org.renterio.io.adapter.IoEnvironmentStatus;
import org.renterio.io.connect.TargetPlatformInformation;

public interface IoService {

    void createEnvironment(IoEnvironment environment);

    void startEnvironment(IoEnvironment environment);

    void deleteEnvironment(IoEnvironment environment);

    void stopEnvironment(IoEnvironment environment);

    void updateEnvironment(IoEnvironment oldEnvironment, IoEnvironment newEnvironment);

    IoEnvironmentStatus getEnvironmentStatus(IoEnvironment environment);

    List<ConnectProject> getAvailableConnectProjects();

    TargetPlatformInformation getTargetPlatform(String projectId);

    boolean checkPlatformAvailability(String targetPlatformVersion);
}
