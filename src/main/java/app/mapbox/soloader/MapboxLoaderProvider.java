/*
 * Supplies Mapbox with a native library loader that goes through SoLoader. Mapbox asks this
 * provider for a loader, and the returned loader first initialises SoLoader with the application
 * context it gets from Mapbox and then loads the named library.
 */
package app.mapbox.soloader;

import com.facebook.soloader.SoLoader;
import com.mapbox.mapboxsdk.LibraryLoader;
import com.mapbox.mapboxsdk.LibraryLoaderProvider;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.exceptions.MapboxConfigurationException;
import com.mapbox.mapboxsdk.log.Logger;

public class MapboxLoaderProvider implements LibraryLoaderProvider {
  /**
   * Returns the loader used for Mapbox's native library.
   */
  @Override
  public LibraryLoader getDefaultLibraryLoader() {
    return new RelinkerLibraryLoader();
  }

  /**
   * An implementation of {@link LibraryLoader} that uses SoLoader to load the native library.
   */
  private static class RelinkerLibraryLoader extends LibraryLoader {

    @Override
    public void load(String libName) {
      try {
        // SoLoader has to be initialised before loadLibrary. The context comes from Mapbox, so
        // Mapbox.getInstance must have run first; when the context is missing, the catch below
        // handles it.
        SoLoader.init(Mapbox.getApplicationContext(), false);
        SoLoader.loadLibrary(libName);
      } catch (MapboxConfigurationException exception) {
        Logger.e("SoLibraryLoader", "Couldn't load so file with relinker, "
            + "application context missing, call Mapbox.getInstance(Context context, "
            + "String accessToken) first");
        // The configuration failure is rethrown as UnsatisfiedLinkError, the error type native
        // loading failures use, so callers see a link failure.
        throw new UnsatisfiedLinkError(exception.getMessage());
      }
    }
  }
}
