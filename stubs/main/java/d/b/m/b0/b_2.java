// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package d.b.m.b0;

import d.b.m.r;

/** The core package; its modules serve JavaScript's engine, which is not here. */
public class b_2 implements r {
}
