// Stand-in for the Chromium support-library boundary interface (org.chromium.support_lib_boundary, not served): same name, only the members this app calls.
package org.chromium.support_lib_boundary;

public interface StaticsBoundaryInterface {
}
