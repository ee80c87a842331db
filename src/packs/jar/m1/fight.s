D
