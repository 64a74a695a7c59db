*: Motor
::: A motor.
*SYSTEM;
A, :: shaft
B / :: frame
K = 2, :: torque constant
J; :: inertia
