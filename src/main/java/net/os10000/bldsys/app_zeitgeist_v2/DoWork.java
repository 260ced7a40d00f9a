/*
 * Single entry point for a pipeline step, given a logger and arguments.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import net.os10000.bldsys.lib_logger.Logger;

public interface DoWork {
  
  void work(Logger l, String[] args);

}
