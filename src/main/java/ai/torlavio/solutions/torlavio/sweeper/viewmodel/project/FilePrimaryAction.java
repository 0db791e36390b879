package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

/** The primary action of a file row. */
public enum FilePrimaryAction { REVIEW, OPEN, AIM, NONE }
