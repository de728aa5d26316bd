// Stand-in for React Native, the host that loads this app and cannot run here (see README.md).
package d.b.m;

/** The React application: a() gives its host. */
public interface m {
  q a();
}
