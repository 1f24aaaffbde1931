/* Stand-in for the vendor's native library MLFunc, which Login loads; the project calls none of its functions. */
int mlfunc_loaded(void) { return 1; }
