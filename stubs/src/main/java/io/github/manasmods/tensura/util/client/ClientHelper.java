// Stand-in for Tensura's ClientHelper, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.util.client;

public class ClientHelper {
}
