/**
 * Declares this package's types non-null by default for the Eclipse null analysis.
 */
@NonNullByDefault
package tel.schich.javacan.util;

import org.eclipse.jdt.annotation.NonNullByDefault;
