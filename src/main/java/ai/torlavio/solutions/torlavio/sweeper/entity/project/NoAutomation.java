package ai.torlavio.solutions.torlavio.sweeper.entity.project;

/** A project with no automation. */
public record NoAutomation() implements ProjectAutomation {}
