/**
 * Treats every type use in this package as non-null unless marked nullable.
 */
@NonNullByDefault
package tel.schich.javacan.platform.linux;

import org.eclipse.jdt.annotation.NonNullByDefault;
