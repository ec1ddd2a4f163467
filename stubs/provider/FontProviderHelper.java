// Stand-in for AndroidX emoji2's FontProviderHelper (library not served): a type only.
package provider;

public class FontProviderHelper {}
