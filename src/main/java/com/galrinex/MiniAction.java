package com.galrinex;

import java.io.Serializable;

/**
 * An animal's action in the short form that the animal screens hand on to each other in
 * "actionsForAnimals", keyed by animal id.
 */
public class MiniAction implements Serializable {
}
